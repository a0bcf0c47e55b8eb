/*
 * Tests the lookup pages that a logged-in user reaches from the side menu: the searchable analyses
 * list, documents by type, lab and consultation locations, external contacts found by postal code,
 * and pages that need no data. Lists are checked through their adapter and detail pages through
 * the HTML last loaded into the web view. waitFor and waitForRequests let the test webservice's
 * answers reach the main looper before the asserts run.
 */
package de.quataro.amedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.quataro.ui.CustomListViewItemData;

import org.junit.Test;

public class DirectoryTest extends AppTestCase {

	private static String page(ActivityMain main) {
		// The detail pages all use the web view with id webview, so a page's text is its last
		// loadDataWithBaseURL.
		return page((WebView) main.findViewById(R.id.webview));
	}

	@Test
	public void analysesAreSearchedByNameAndOpenTheirDetails() throws Exception {
		final ActivityMain main = EducationTest.openLoggedIn(R.id.menu_item_analyses);
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 5);
		CustomListViewItemData ferritin = (CustomListViewItemData) list.getAdapter().getItem(1);
		assertEquals("Ferritin", ferritin.title);
		assertEquals("[Serum]", ferritin.text);

		EditText search = (EditText) main.findViewById(R.id.search_edittext);
		// Typing narrows the rows at once, without a request.
		search.setText("F");
		assertEquals("Ferritin, Folsäure", EducationTest.rowsText(main));
		shadowOf(main).clickMenuItem(R.id.refresh);
		// After a successful refresh, the filter is applied again to the new data.
		waitForRequests();
		assertEquals("Ferritin, Folsäure", EducationTest.rowsText(main));
		unreachable(() -> shadowOf(main).clickMenuItem(R.id.refresh));
		// A failed refresh of this list must leave no progress dialog open.
		assertFalse(progressShowing());
		// Position 2 of the filtered adapter is Folsäure, as the heading of the detail page
		// confirms.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		idle();
		String page = page(main);
		assertTrue(page.contains("<h1>Folsäure</h1>"));
		assertTrue(page.contains("<b>Hinweis:</b> Lichtgeschützt versenden"));
		assertFalse(page.contains("Präanalytik"));

		main.onBackPressed();
		idle();
		assertEquals("F", ((EditText) main.findViewById(R.id.search_edittext)).getText().toString());
		// Going back restores the list with its search text and the three filtered rows.
		assertEquals(3, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void documentsOfEachTypeInTheirOrderAndAFailedUpdate() throws Exception {
		final ActivityMain main = EducationTest.openLoggedIn(R.id.menu_item_docs1);
		waitFor(() -> page(main).contains("Blutentnahme"));
		assertEquals("Präanalytik", main.getSupportActionBar().getTitle().toString());
		String page = page(main);
		// The type's documents are checked in this order, and a document of another type must be
		// absent.
		assertTrue(page.indexOf("Urinproben") < page.indexOf("Blutentnahme"));
		assertFalse(page.contains("Blutbild"));

		unreachable(() -> shadowOf(main).clickMenuItem(R.id.refresh));
		// A failed refresh of the documents page reports with this alert.
		assertEquals("Es ist ein Fehler während der Aktualisierung aufgetreten!", waitForAlert());

		clickSideItem(main, R.id.menu_item_docs3);
		waitFor(() -> page(main).contains("Händehygiene"));
		assertEquals("Hygiene", main.getSupportActionBar().getTitle().toString());
		main.onBackPressed();
		main.onBackPressed();
		idle();
		main.onBackPressed();
		// Each back press leaves a page opened from the side menu. Once none is left, the next
		// press finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void locationsAreGroupedByCategoryAndOpenTheirDetails() throws Exception {
		final ActivityMain main = EducationTest.openLoggedIn(R.id.menu_item_contact_labor);
		waitFor(() -> EducationTest.rows(main).size() == 5);
		assertEquals("Laborstandorte", main.getSupportActionBar().getTitle().toString());
		// The five rows include the city rows Berlin and Hamburg, which group the locations under
		// them.
		assertEquals("Berlin, Laborzentrum Berlin, Hamburg, Laborzentrum Hamburg, Probenannahme Altona", EducationTest.rowsText(main));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Index 2 is the Hamburg city row, which cannot be clicked.
		assertFalse(list.getAdapter().isEnabled(2));
		list.performItemClick(null, 4, list.getAdapter().getItemId(4));
		idle();
		assertTrue(page(main).contains("<h1>Probenannahme Altona</h1>"));
		assertTrue(page(main).contains("Bahnhofstraße 5"));

		clickSideItem(main, R.id.menu_item_contact_consultation);
		assertEquals("Sprechstunden", main.getSupportActionBar().getTitle().toString());
		assertEquals("Berlin, Infektionssprechstunde Berlin, Hamburg, Gerinnungssprechstunde Hamburg", EducationTest.rowsText(main));

		// The lab list's refresh answers after the consultation list has opened.
		clickSideItem(main, R.id.menu_item_contact_labor);
		shadowOf(main).clickMenuItem(R.id.refresh);
		clickSideItem(main, R.id.menu_item_contact_consultation);
		// The lab list's late answer must not disturb the consultation list, whose row 1 still
		// opens its details.
		waitForRequests();
		// The list is fetched again because the consultation page has its own ListView.
		list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		idle();
		assertTrue(page(main).contains("<h1>Infektionssprechstunde Berlin</h1>"));
	}

	@Test
	public void externalContactsForAZipOfferMailAndCall() throws Exception {
		// An account for the logged-in email is created first, so the contact search is allowed.
		webservice.answer("{action:'createUser', email:'arzt@praxis.example', password:'geheim'}");
		final ActivityMain main = EducationTest.openLoggedIn(R.id.menu_item_contact_external);
		assertEquals("Außendienst", main.getSupportActionBar().getTitle().toString());
		final LinearLayout rows = (LinearLayout) main.findViewById(R.id.ext_contact_main);
		EditText zip = (EditText) main.findViewById(R.id.ext_search);

		zip.setText("2009");
		zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Four digits are refused with an alert before any request.
		assertEquals("Bitte geben Sie eine fünfstellige Postleitzahl ein!", waitForAlert());

		zip.setText("22765");
		main.findViewById(R.id.search_btn).performClick();
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("Julia Albrecht", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("040 7654321", ((TextView) rows.getChildAt(0).findViewById(R.id.telephone)).getText().toString());
		// Each row shows name and phone, and the contact's photo is shown as a Bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(0).findViewById(R.id.photo)).getDrawable()).getBitmap());

		rows.getChildAt(0).performClick();
		// Tapping a row opens a select dialog where item 0 sends mail and item 1 calls. The
		// started chooser carries the mailto or tel intent in EXTRA_INTENT.
		shadowOf(openAlert()).clickOnItem(0);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:j.albrecht@labor.example", mail.getDataString());
		rows.getChildAt(1).performClick();
		shadowOf(openAlert()).clickOnItem(1);
		Intent call = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tel:040 1234567", call.getDataString());

		clickSideItem(main, R.id.menu_item_contact_external);
		// Reopening the page keeps the last postal code that was searched.
		assertEquals("22765", ((EditText) main.findViewById(R.id.ext_search)).getText().toString());
	}

	@Test
	public void externalContactsAreRefusedWithoutRegistrationOrConnection() throws Exception {
		final ActivityMain main = EducationTest.openLoggedIn(R.id.menu_item_contact_external);
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.ext_contact_main);
		((EditText) main.findViewById(R.id.ext_search)).setText("10115");
		main.findViewById(R.id.search_btn).performClick();
		waitForRequests();
		assertEquals(0, rows.getChildCount());
		// Without a matching account the webservice answers the contact request with
		// ACCESS_DENIED, and the page adds no rows.
		assertTrue(webservice.answer("{action:'getExternalContacts', zip:'10115', email:'arzt@praxis.example', password:'geheim'}")
				.contains("ACCESS_DENIED"));

		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.search_btn).performClick();
		// With no active network the app shows the Verbindungsfehler alert at once, without a
		// request.
		assertEquals("Verbindungsfehler!", shadowOf(openAlert()).getTitle().toString());
	}

	@Test
	public void pagesWithoutData() throws Exception {
		ActivityMain main = EducationTest.openLoggedIn(R.id.menu_item_si_translator);
		assertEquals("SI-Umrechner", main.getSupportActionBar().getTitle().toString());
		assertTrue(page(main).contains("<p>Rechnen Sie Laborwerte zwischen konventionellen Einheiten und SI-Einheiten um.</p>"));
		clickSideItem(main, R.id.menu_item_calculators);
		assertEquals("Rechner", main.getSupportActionBar().getTitle().toString());
		assertTrue(page(main).contains("function ldl()"));
		clickSideItem(main, R.id.menu_item_info);
		assertEquals("Info", main.getSupportActionBar().getTitle().toString());
		assertTrue(page(main).contains("Registrieren Sie sich kostenfrei"));
		clickSideItem(main, R.id.menu_item_vac_list);
		WebView vacList = (WebView) main.findViewById(R.id.webview);
		assertEquals("Impfempfehlungen", main.getSupportActionBar().getTitle().toString());
		// Unlike the pages before it, the vaccination list loads a remote http URL and turns on
		// built-in zoom controls.
		assertTrue(shadowOf(vacList).getLastLoadedUrl().startsWith("http://"));
		assertTrue(vacList.getSettings().getBuiltInZoomControls());
	}
}
