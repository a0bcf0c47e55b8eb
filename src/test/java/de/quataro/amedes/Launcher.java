/*
 * Brings the app up as its start screen would: the splash activity is built and, once it is
 * finishing, the intent it started opens the main activity. After the news list has a row beyond
 * its headers, the action-bar title, each side-menu item (marked when disabled) and each list
 * row's date, title and text are printed.
 */
package de.quataro.amedes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.devspark.sidenavigation.SideNavigationView;

import de.quataro.ui.CustomListViewItemData;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its host would and prints what the screen shows. Kept out of the normal test
 * run; the README's start command runs it.
 */
public class Launcher extends AppTestCase {

	@Test
	public void start() throws Exception {
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		waitFor(() -> splash.isFinishing());
		Intent intent = shadowOf(splash).getNextStartedActivity();
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());

		System.out.println("Title: " + main.getSupportActionBar().getTitle());
		System.out.println("Side menu:");
		ListAdapter side = ((ListView) ((SideNavigationView) main.findViewById(R.id.side_navigation_view)).getChildAt(0)).getAdapter();
		for (int i = 0; i < side.getCount(); i++) {
			MenuItem item = (MenuItem) side.getItem(i);
			System.out.println("  " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
		}
		System.out.println("List:");
		// Adapter positions count the list's header views first, so rows begin at
		// getHeaderViewsCount(), the same offset the wait above uses.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			CustomListViewItemData row = (CustomListViewItemData) list.getAdapter().getItem(i);
			System.out.println("  " + row.date + "  " + row.title + " - " + row.text);
		}
	}
}
