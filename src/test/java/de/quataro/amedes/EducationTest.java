/*
 * Tests the course lists for doctors and for the practice team, the doctor list's filter mask and
 * the course detail pages. openLoggedIn saves login data before ActivityMain starts, then opens a
 * side menu item. rows reads the course titles that the list adapter holds. The filter mask is the
 * web view in ActivityMain.filterView. It is driven through intern: commands and through the date
 * picker it opens by a bridge call.
 */
package de.quataro.amedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import de.quataro.amedes.data.Settings;
import de.quataro.ui.CustomListViewItemData;
import de.quataro.ui.widget.FilterView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class EducationTest extends AppTestCase {

	static ActivityMain openLoggedIn(int menuItem) throws Exception {
		// Login data is saved before startMain, so the activity starts already logged in.
		Settings.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveLogin("arzt@praxis.example", "geheim");
		ActivityMain main = startMain();
		NewsTest.newsList(main);
		clickSideItem(main, menuItem);
		return main;
	}

	static List<String> rows(ActivityMain main) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		// Counting starts after the header views, so only course rows are read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			titles.add(((CustomListViewItemData) list.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	static String rowsText(ActivityMain main) {
		return String.join(", ", rows(main));
	}

	private static void command(String url) {
		WebView webView = ActivityMain.filterView.webView;
		// The mask's web view handles intern: commands the same way the page web views do.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
	}

	/**
	 * Picks a date as the page's date field and the date picker would. The page calls the bridge on
	 * a thread of its own.
	 */
	private static void pickDate(String tag, int year, int month, int day) throws Exception {
		Object bridge = shadowOf(ActivityMain.filterView.webView).getJavascriptInterface("WebviewInterface");
		Method open = bridge.getClass().getMethod("openDatePickerDialog", String.class, String.class);
		open.setAccessible(true);
		// The bridge is called on another thread, as JavaScript would call it. get waits for that
		// call and rethrows its failure, and the dialog it opens appears only after idle.
		FutureTask<Object> call = new FutureTask<Object>(() -> open.invoke(bridge, tag, ""));
		new Thread(call).start();
		call.get();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as in DatePickerDialog. For example, 2027, 1, 1 is Feb. 1,
		// 2027, as the assert in the date test shows.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void doctorCoursesAreListedAndOpenTheirDetails() throws Exception {
		final ActivityMain main = openLoggedIn(R.id.menu_item_education_doctor);
		waitFor(() -> rows(main).size() == 4);
		assertEquals("Fortbildung Ärzte", main.getSupportActionBar().getTitle().toString());
		unreachable(() -> shadowOf(main).clickMenuItem(R.id.refresh));
		assertFalse(progressShowing());
		// A failed refresh keeps the four rows that were already loaded.
		assertEquals("Allergiediagnostik, Gerinnung kompakt, Schilddrüse im Labor, Diabetes aktuell", rowsText(main));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		CustomListViewItemData external = (CustomListViewItemData) list.getAdapter().getItem(2);
		// Item 2 is a course of the external type. Its date is a range and it uses the three-row
		// layout, while item 3 uses the course layout.
		assertEquals("15.02.2027 - 16.02.2027", external.date);
		assertEquals("Berlin, Hotel am Park", external.text);
		assertEquals(R.layout.listview_item_3rows, external.defaultLayout);
		assertEquals(R.layout.listview_item_courses, ((CustomListViewItemData) list.getAdapter().getItem(3)).defaultLayout);

		list.performItemClick(null, 3, list.getAdapter().getItemId(3));
		idle();
		String page = page((WebView) main.findViewById(R.id.webview));
		assertTrue(page.contains("<h1>Diabetes aktuell</h1>"));
		assertTrue(page.contains("<b>Referent:</b> Dr. med. Anna Weber"));
		assertTrue(page.contains("Anmeldung bis 10.01.<br/>Begrenzte Teilnehmerzahl"));
		assertTrue(page.contains("Weitere Informationen"));
		// The detail page holds the lecturer and the notes with their line break. The registration
		// form and scientific lead sections do not appear for this course.
		assertFalse(page.contains("Anmeldeformular"));
		assertFalse(page.contains("Wissenschaftliche Leitung"));
	}

	@Test
	public void filterNarrowsByEventTypeAndSorts() throws Exception {
		final ActivityMain main = openLoggedIn(R.id.menu_item_education_doctor);
		waitFor(() -> rows(main).size() == 4);
		shadowOf(main).clickMenuItem(R.id.search);
		String mask = page(ActivityMain.filterView.webView);
		// The mask opens with the external event type selected.
		assertTrue(mask.contains("<option value=\"external\" selected=\"selected\">"));

		// The command is intern:docSorting/type/sort. docSorting applies the filter and keeps the
		// mask open. docSortingHide applies it and closes the mask.
		command("intern:docSorting/amedes/sort_date_asc");
		assertEquals("Diabetes aktuell, Gerinnung kompakt", rowsText(main));
		assertTrue(FilterView.isDisplayed);
		command("intern:docSortingHide/external/sort_title_asc");
		assertEquals("Allergiediagnostik, Diabetes aktuell, Gerinnung kompakt, Schilddrüse im Labor", rowsText(main));
		assertFalse(FilterView.isDisplayed);
		command("intern:docSorting/external/sort_date_desc");
		assertEquals("Allergiediagnostik, Gerinnung kompakt, Schilddrüse im Labor, Diabetes aktuell", rowsText(main));
	}

	@Test
	public void filterNarrowsByTheDatesPicked() throws Exception {
		final ActivityMain main = openLoggedIn(R.id.menu_item_education_doctor);
		waitFor(() -> rows(main).size() == 4);
		shadowOf(main).clickMenuItem(R.id.search);

		pickDate("from", 2027, 1, 1);
		// A start of Feb. 1, 2027 drops Diabetes aktuell. The picked date is also sent back to the
		// mask through callFromActivity_RetDate.
		assertEquals("Allergiediagnostik, Gerinnung kompakt, Schilddrüse im Labor", rowsText(main));
		assertTrue(shadowOf(ActivityMain.filterView.webView).getLastLoadedUrl()
				.startsWith("javascript:callFromActivity_RetDate(\"from\", \"Feb. 1, 2027\""));
		// An end of Apr. 1, 2027 also drops Allergiediagnostik.
		pickDate("until", 2027, 3, 1);
		assertEquals("Gerinnung kompakt, Schilddrüse im Labor", rowsText(main));

		// Setting the saved start date to 0 lifts the start limit, so Diabetes aktuell returns. An
		// end of Mar. 1 also drops Gerinnung kompakt.
		Settings.getInstance(main).saveDocStartDate(0);
		pickDate("until", 2027, 2, 1);
		assertEquals("Schilddrüse im Labor, Diabetes aktuell", rowsText(main));
	}

	@Test
	public void teamCoursesAreListedAndOpenTheirDetails() throws Exception {
		final ActivityMain main = openLoggedIn(R.id.menu_item_education_team);
		waitFor(() -> rows(main).size() == 3);
		assertEquals("Hygiene in der Praxis, Probentransport und Präanalytik, Blutentnahme richtig gemacht", rowsText(main));
		Menu menu = new RoboMenu(main);
		// onCreatePanelMenu fills a RoboMenu as the action bar would. The team list offers refresh
		// but no search.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(menu.findItem(R.id.refresh).isVisible());
		assertFalse(menu.findItem(R.id.search).isVisible());

		ListView list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		idle();
		// The detail page keeps the list's title.
		assertEquals("Fortbildung Praxisteam", main.getSupportActionBar().getTitle().toString());
		assertTrue(page((WebView) main.findViewById(R.id.webview)).contains("<h1>Blutentnahme richtig gemacht</h1>"));
	}
}
