/*
 * Tests registration, login, logout and password recovery through the web pages of ActivityMain in
 * Robolectric, against the test webservice. submit does what a page's script does: it hands the
 * form JSON to the JavaScript bridge, then feeds an intern: URL to the web view client.
 * webservice.answer sets up accounts beforehand. unreachable points requests at a closed port to
 * test the connection error path. Each alert is read and closed by waitForAlert.
 */
package de.quataro.amedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import com.devspark.sidenavigation.SideNavigationView;

import de.quataro.amedes.data.Settings;

import java.lang.reflect.Method;

import org.junit.Test;

public class AccountTest extends AppTestCase {

	/**
	 * The two %s slots take the department and then the email, in that order. A department of -1
	 * or a blank last name is refused with a field alert.
	 */
	private static final String REGISTRATION = "{title:'', gender:'Frau', lastname:'Weber', firstname:'Anna',"
			+ " address:'Musterstraße 1', zip:'20095', city:'Hamburg', department:'%s', email:'%s',"
			+ " password:'geheim', password2:'geheim'}";

	private static final String CONNECTION_ERROR = "Der Server ist zur Zeit nicht erreichbar. Bitte versuchen Sie es später erneut.";

	/** Does what the page's script does: hands over the form, then opens the intern: command. */
	static void submit(ActivityMain main, String json, String command) throws Exception {
		WebView webView = (WebView) main.findViewById(R.id.webview);
		// The bridge's class is not referenced here, so formData is looked up and called by
		// reflection.
		Object bridge = shadowOf(webView).getJavascriptInterface("WebviewInterface");
		Method formData = bridge.getClass().getMethod("formData", String.class);
		formData.setAccessible(true);
		formData.invoke(bridge, json);
		// An intern: URL is the command, as if the page had followed a link.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intern:" + command);
	}

	static boolean menuIsLoggedIn(ActivityMain main) {
		ListView list = (ListView) ((SideNavigationView) main.findViewById(R.id.side_navigation_view)).getChildAt(0);
		// The first entry is the news item only in the logged-in menu, which is how the two menus
		// are told apart.
		return ((MenuItem) list.getAdapter().getItem(0)).getItemId() == R.id.menu_item_news;
	}

	/** Registers through the registration page, as the side menu opens it. */
	static ActivityMain register(String email) throws Exception {
		ActivityMain main = startMain();
		NewsTest.newsList(main);
		clickSideItem(main, R.id.menu_item_registration);
		submit(main, String.format(REGISTRATION, "21", email), "register/send");
		return main;
	}

	@Test
	public void registrationLogsInAndShowsNews() throws Exception {
		ActivityMain main = register("anna.weber@praxis.example");
		assertEquals("Vielen Dank für Ihre Registrierung. Sie sind jetzt angemeldet.", waitForAlert());
		assertTrue(visibleFragment(main) instanceof FragmentNews);
		assertTrue(menuIsLoggedIn(main));
		assertTrue(Settings.getInstance(main).isLoginDataValid());
		// A fresh activity still shows the logged-in menu, so the login must come from saved
		// settings and not from the old activity.
		assertTrue(menuIsLoggedIn(startMain()));
	}

	@Test
	public void registrationPageListsDepartmentsAndRefusesWrongData() throws Exception {
		final ActivityMain main = startMain();
		NewsTest.newsList(main);
		clickSideItem(main, R.id.menu_item_registration);
		String page = page((WebView) main.findViewById(R.id.webview));
		assertTrue(page.contains("<option value=\"22\">Innere Medizin</option>"));

		// The last name becomes a single space, which counts as empty and is refused as Nachname.
		submit(main, String.format(REGISTRATION, "21", "").replace("lastname:'Weber'", "lastname:' '"), "register/send");
		assertEquals("Bitte prüfen Sie das Feld \"Nachname\"!", waitForAlert());
		submit(main, String.format(REGISTRATION, "-1", "x@praxis.example"), "register/send");
		assertEquals("Bitte prüfen Sie das Feld \"Fachbereich\"!", waitForAlert());

		// An account with this email is created first, so the registration is rejected and no
		// login is saved.
		webservice.answer("{action:'createUser', email:'taken@praxis.example', password:'a'}");
		submit(main, String.format(REGISTRATION, "21", "taken@praxis.example"), "register/send");
		assertTrue(waitForAlert().startsWith("Die Registrierung ist fehlgeschlagen."));
		assertFalse(Settings.getInstance(main).isLoginDataValid());

		unreachable(() -> submit(main, String.format(REGISTRATION, "21", "neu@praxis.example"), "register/send"));
		// Once the request has failed, the progress dialog must be gone before the connection
		// error alert is checked.
		assertFalse(progressShowing());
		assertEquals(CONNECTION_ERROR, waitForAlert());
	}

	@Test
	public void loginWithRightAndWrongDataAndTheSavedEmail() throws Exception {
		webservice.answer("{action:'createUser', email:'login@praxis.example', password:'geheim'}");
		final ActivityMain main = startMain();
		NewsTest.newsList(main);
		clickSideItem(main, R.id.menu_item_login);

		// An address without a domain ending gets the email field alert, so no login is attempted.
		submit(main, "{email:'login@praxis', password:'geheim'}", "login/send");
		assertEquals("Bitte prüfen Sie das Feld \"email!\"", waitForAlert());
		submit(main, "{email:'login@praxis.example', password:'falsch'}", "login/send");
		assertTrue(waitForAlert().startsWith("Die Anmeldung ist fehlgeschlagen."));
		assertFalse(menuIsLoggedIn(main));
		// This address passes the field check, so its failure is the login failure and not the
		// field alert.
		submit(main, "{email:'dr.max+labor@praxis.mein-labor.example', password:'geheim'}", "login/send");
		assertTrue(waitForAlert().startsWith("Die Anmeldung ist fehlgeschlagen."));
		unreachable(() -> submit(main, "{email:'login@praxis.example', password:'geheim'}", "login/send"));
		assertFalse(progressShowing());
		assertEquals(CONNECTION_ERROR, waitForAlert());

		submit(main, "{email:'login@praxis.example', password:'geheim'}", "login/send");
		waitFor(() -> openAlert() != null);
		// A successful login shows an alert, and its positive button leads on to the news page.
		// idle runs that fragment change.
		openAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(visibleFragment(main) instanceof FragmentNews);
		assertTrue(menuIsLoggedIn(main));

		clickSideItem(main, R.id.menu_item_logout);
		assertFalse(menuIsLoggedIn(main));
		assertFalse(Settings.getInstance(main).isLoginDataValid());
		assertTrue(visibleFragment(main) instanceof FragmentLogin);
		String page = page((WebView) main.findViewById(R.id.webview));
		// After logout, the login page comes back with the last email already filled in.
		assertTrue(page.contains("value=\"login@praxis.example\""));
	}

	@Test
	public void passwordRecoveryForRegisteredAndUnknownEmail() throws Exception {
		webservice.answer("{action:'createUser', email:'vergessen@praxis.example', password:'geheim'}");
		final ActivityMain main = startMain();
		NewsTest.newsList(main);
		clickSideItem(main, R.id.menu_item_login);
		WebView login = (WebView) main.findViewById(R.id.webview);
		// The password link on the login page is the intern:password/show command.
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, "intern:password/show");
		idle();
		assertTrue(visibleFragment(main) instanceof FragmentPassword);

		submit(main, "{email:'un.bekannt+x@praxis.mein-labor.example'}", "request/send");
		assertEquals("Diese E-Mail-Adresse ist nicht registriert.", waitForAlert());
		unreachable(() -> submit(main, "{email:'vergessen@praxis.example'}", "request/send"));
		assertFalse(progressShowing());
		assertEquals(CONNECTION_ERROR, waitForAlert());
		submit(main, "{email:'vergessen@praxis.example'}", "request/send");
		assertEquals("Ihr Passwort wurde an Ihre E-Mail-Adresse gesendet.", waitForAlert());
		// A successful recovery returns the user to the login page.
		assertTrue(visibleFragment(main) instanceof FragmentLogin);
	}
}
