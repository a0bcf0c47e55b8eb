/*
 * Checks the news screen of the main activity. newsList is the shared entry that waits for rows
 * and for stored categories and departments, and title reads a row past the header views. The
 * tests cover the order and size of the list, a failing refresh and the detail page of a row. They
 * also cover the category filter, driven through its web view's URL handling and kept in Settings
 * for a new activity, and the update interval kept in InternalStorage.
 */
package de.quataro.amedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.Settings;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomListViewItemData;
import de.quataro.ui.widget.FilterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NewsTest extends AppTestCase {

	/**
	 * The news list once its rows show and the categories and departments, which the news update
	 * requests after them and the category mask and the registration page show, are stored. The
	 * start notice is closed, so that a later wait for an alert cannot take it for the answer.
	 */
	static ListView newsList(final ActivityMain main) throws Exception {
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 1 && !InternalStorage.getNewsCategoryList().isEmpty()
				&& !InternalStorage.getNewsDepartmentList().isEmpty());
		closeAlerts();
		return list;
	}

	/**
	 * Row 0 is the first position after the header views; with one header, row 3 is adapter
	 * position 4, the position clicked in the first test.
	 */
	static String title(ListView list, int row) {
		return ((CustomListViewItemData) list.getAdapter().getItem(row + list.getHeaderViewsCount())).title;
	}

	@Test
	public void newsListIsFilledNewestFirstAndARowOpensItsDetails() throws Exception {
		final ActivityMain main = startMain();
		ListView list = newsList(main);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Fortbildungsprogramm 2027", title(list, 0));
		assertEquals("Neue Öffnungszeiten im Labor", title(list, 3));
		// A refresh made inside unreachable must show no progress indicator and must end in the
		// update error alert.
		unreachable(() -> shadowOf(main).clickMenuItem(R.id.refresh));
		assertFalse(progressShowing());
		assertEquals("Es ist ein Fehler während der Aktualisierung aufgetreten!", waitForAlert());

		// Of more than 30 news the newest 30 are kept, whatever order they were stored in.
		JSONArray news = new JSONArray();
		// uid 130 is stored last but stamped 2000000000, far past the others' 1000000100 to
		// 1000000129, so it must still come first in the list that is read back.
		for (int uid = 100; uid <= 130; uid++) {
			news.put(new JSONObject().put("uid", uid).put("title", "Meldung " + uid).put("teaser", "").put("bodytext", "")
					.put("tstamp", uid == 130 ? 2000000000L : 1000000000L + uid).put("image", "").put("category", "1"));
		}
		InternalStorage.setNewsItems(news);
		assertEquals("Meldung 130", InternalStorage.getNewsList().get(0).title);

		// Position 4 is the row that title(list, 3) read above, with the header at position 0. The
		// detail page must be that news item with its text, its date and a PNG header image
		// inlined as a data URI.
		list.performItemClick(null, 4, list.getAdapter().getItemId(4));
		idle();
		String page = page((WebView) main.findViewById(R.id.webview));
		assertTrue(page.contains("<h1>Neue Öffnungszeiten im Labor</h1>"));
		assertTrue(page.contains("samstags von 8 bis 14 Uhr"));
		assertTrue(page.contains("02.11.2026"));
		assertTrue(page.contains("<img class=\"header\" src=\"data:image/png"));
	}

	@Test
	public void categoryFilterNarrowsTheListAndIsKept() throws Exception {
		ActivityMain main = startMain();
		newsList(main);
		shadowOf(main).clickMenuItem(R.id.search);
		FilterView filter = ActivityMain.filterView;
		assertTrue(FilterView.isDisplayed);
		String mask = page(filter.webView);
		assertTrue(mask.contains("<option value=\"-1\" selected=\"selected\">alle</option>"));
		assertTrue(mask.contains("<option value=\"2\" >Infektiologie</option>"));

		// The mask's choices reach the app as URLs handed to its WebViewClient: intern:filter/2
		// picks category 2, and intern:close hides the mask.
		shadowOf(filter.webView).getWebViewClient().shouldOverrideUrlLoading(filter.webView, "intern:filter/2");
		idle();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Grippesaison 2026/27", title(list, 0));
		shadowOf(filter.webView).getWebViewClient().shouldOverrideUrlLoading(filter.webView, "intern:close");
		assertFalse(FilterView.isDisplayed);

		// A second main activity built afresh shows the same 2 positions, since the choice is
		// stored as "2" in Settings.
		list = (ListView) startMain().findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2", Settings.getInstance(main).getNewsFilter());

		// The first activity's filter view still drives the list of the second; -1 is the "alle"
		// choice and brings back all 5 positions.
		shadowOf(filter.webView).getWebViewClient().shouldOverrideUrlLoading(filter.webView, "intern:filter/-1");
		idle();
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void updateIsNeededBeforeAndAgainOnlyAfterItsInterval() throws Exception {
		assertTrue(UpdateService.needUpdate("news", UpdateService.UPDATE_INTERVAL_NEWS));
		newsList(startMain());
		assertFalse(UpdateService.needUpdate("news", UpdateService.UPDATE_INTERVAL_NEWS));
		long stored = InternalStorage.getLastUpdate("news").getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - stored) < 60000);
		// The 5 ms pause lets an interval of 1 run out after the stored stamp, so an update is
		// needed again.
		Thread.sleep(5);
		assertTrue(UpdateService.needUpdate("news", 1));
	}
}
