package de.quataro.amedes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.devspark.sidenavigation.SideNavigationView;

import de.quataro.amedes.data.Settings;
import de.quataro.amedes.net.httpclient.HttpConnection;
import de.quataro.stub.WebserviceStub;
import de.quataro.ui.widget.FilterView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against the webservice stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static WebserviceStub webservice;

	@BeforeClass
	public static void startWebservice() throws Exception {
		webservice = WebserviceStub.start();
		System.setProperty("webservice.url", webservice.url());
	}

	@AfterClass
	public static void stopWebservice() {
		webservice.stop();
	}

	@Before
	public void resetStatics() throws Exception {
		Field settings = Settings.class.getDeclaredField("settings");
		settings.setAccessible(true);
		settings.set(null, null);
		FilterView.isDisplayed = false;
	}

	/** ActivityMain as the splash starts it. */
	protected static ActivityMain startMain() {
		return Robolectric.buildActivity(ActivityMain.class, new Intent()).setup().get();
	}

	/** Runs the main looper until the condition holds, as the webservice's answers arrive. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("condition not reached");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until every request has handed its answer to the main looper, then runs the answers. */
	static void waitForRequests() throws Exception {
		// A request's thread ends once it has handed its answer to the main looper.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getEnclosingClass() == HttpConnection.class));
		idle();
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action with the webservice out of reach and waits until its requests have failed. */
	static void unreachable(Action action) throws Exception {
		System.setProperty("webservice.url", "http://127.0.0.1:1/app/get.htm");
		try {
			action.run();
			waitForRequests();
		} finally {
			System.setProperty("webservice.url", webservice.url());
		}
	}

	static boolean progressShowing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	protected static Fragment visibleFragment(ActivityMain activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static String page(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** The alert that is open last, not counting progress dialogs. */
	static AlertDialog openAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/** Waits for an alert, closes it and gives its message. */
	static String waitForAlert() throws Exception {
		waitFor(() -> openAlert() != null);
		AlertDialog alert = openAlert();
		String message = String.valueOf(shadowOf(alert).getMessage());
		alert.dismiss();
		return message;
	}

	static void closeAlerts() {
		for (AlertDialog alert = openAlert(); alert != null; alert = openAlert()) {
			alert.dismiss();
		}
	}

	protected static void clickSideItem(ActivityMain activity, int itemId) {
		ListView list = (ListView) ((SideNavigationView) activity.findViewById(R.id.side_navigation_view)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		fail("no side menu item " + itemId);
	}
}
