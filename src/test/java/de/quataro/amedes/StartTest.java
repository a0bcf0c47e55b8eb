/*
 * Checks the app's start and its navigation in the main activity. The splash hands over by intent,
 * and the side menu opens and closes from the action bar and the back key. A disabled item asks
 * whether the user is registered and leads to registration or login, and a recreated activity
 * keeps its page and back stack.
 */
package de.quataro.amedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.devspark.sidenavigation.SideNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	@Test
	public void splashHandsOverToMainWhichShowsNewsAndTheNotLoggedInMenu() throws Exception {
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		waitFor(() -> splash.isFinishing());
		// The hand-over is read from the intent the splash started, once the splash is finishing;
		// the same intent then builds the main activity.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		assertEquals("Aktuelles", main.getSupportActionBar().getTitle().toString());
		ListView side = (ListView) ((SideNavigationView) main.findViewById(R.id.side_navigation_view)).getChildAt(0);
		MenuItem first = (MenuItem) side.getAdapter().getItem(0);
		// With no login, the registration item at 0 is enabled and the news item at 2 is disabled.
		MenuItem news = (MenuItem) side.getAdapter().getItem(2);
		assertEquals(R.id.menu_item_registration, first.getItemId());
		assertTrue(first.isEnabled());
		assertEquals(R.id.menu_item_news, news.getItemId());
		assertFalse(news.isEnabled());
	}

	@Test
	public void menuItemTogglesSideMenuAndBackClosesIt() {
		ActivityMain main = startMain();
		SideNavigationView side = (SideNavigationView) main.findViewById(R.id.side_navigation_view);
		shadowOf(main).clickMenuItem(R.id.side_navigation);
		assertTrue(side.isShown());
		shadowOf(main).clickMenuItem(R.id.side_navigation);
		assertFalse(side.isShown());
		// Opened a third time, the menu is closed by the back key, which must not also finish the
		// activity.
		shadowOf(main).clickMenuItem(R.id.side_navigation);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(side.isShown());
		assertFalse(main.isFinishing());
	}

	@Test
	public void disabledItemAsksToRegisterOrLogIn() {
		ActivityMain main = startMain();
		clickSideItem(main, R.id.menu_item_analyses);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sind Sie registriert?", shadowOf(dialog).getTitle().toString());
		// The neutral button leads to registration and, on the second try, the positive button
		// leads to login.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(visibleFragment(main) instanceof FragmentRegistration);

		clickSideItem(main, R.id.menu_item_analyses);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(visibleFragment(main) instanceof FragmentLogin);
	}

	@Test
	public void recreatedMainKeepsItsPageAndBackStack() {
		// Registration is opened over the news page, so after recreate the first back returns to
		// news and the second finishes the activity.
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, new Intent()).setup();
		clickSideItem(controller.get(), R.id.menu_item_registration);
		controller.recreate();
		idle();
		ActivityMain main = controller.get();
		assertTrue(visibleFragment(main) instanceof FragmentRegistration);
		main.onBackPressed();
		idle();
		assertTrue(visibleFragment(main) instanceof FragmentNews);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
