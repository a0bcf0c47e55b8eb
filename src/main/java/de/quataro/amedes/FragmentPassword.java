/*
 * Runs the password recovery form, a web view page with a single email field. On a "request"
 * command, executeCustomCommand checks the email against a regular expression and sends it to the
 * recover-password web service, with a progress dialog shown meanwhile. An OK result opens the
 * login screen with a back-stack entry and shows an info alert. A FAILED result reports that the
 * email is not registered, and connection errors show a connection alert. startFragment replaces
 * the main fragment container and hides the filter view if it is open.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.amedes.net.UpdateService;
import de.quataro.amedes.net.WebserviceConnection;
import de.quataro.amedes.net.WebserviceRequest;
import de.quataro.amedes.net.WebserviceResponse;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomWebviewFragment;
import de.quataro.ui.widget.FilterView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentPassword extends CustomWebviewFragment {
	
	private static final String LOG_TAG = "FragmentPassword";
	private static final String HTML_FILENAME = "password.html";
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
	
	private CustomDialogs dialog;

	/**
	 * Compiled in onCreateView, and isValidEmail depends on that having run.
	 */
	private Pattern pattern;
	private Matcher matcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// load content for page
		Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
		loadContent(HTML_FILENAME);

		dialog = new CustomDialogs(getSherlockActivity());
		pattern = Pattern.compile(EMAIL_PATTERN);
		
		return rootView;
	}
	
	@Override
	public void executeCustomCommand(String commandType, String commandName, String[] parameters) {
		Log.d(LOG_TAG, "Execute command: " + commandName + " (type: " + commandType + ")");
		// Commands of any other type are ignored.
		if (commandType.equals("request")) {
			String email = getFieldValue("email");
			if (email != null && !email.isEmpty() && isValidEmail(email)) {
				WebserviceConnection.WebserviceConnectionListener listener = new WebserviceConnection.WebserviceConnectionListener() {
					@Override
					public void connectionDidLoadResponse(WebserviceResponse response) {
						Log.d(LOG_TAG, "response: " + response.getResult());
						dialog.closeProgressDialog();
						// Only the OK and FAILED results lead to an alert. Any other result just
						// closes the progress dialog.
						if (response.getResult().equals(WebserviceResponse.RESPONSE_RESULT_OK)) {
							// change page to login
							startFragment(FragmentLogin.class.getName(), null, true, 0);
							dialog.showAlert(getResources().getString(R.string.get_password), getResources().getString(R.string.get_password_text));
						}
						if (response.getResult().equals(WebserviceResponse.RESPONSE_RESULT_FAILED)) {
							dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.no_email_registered));
						}
					}
					@Override
					public void connectionError() {
						dialog.closeProgressDialog();
						dialog.showAlert(getResources().getString(R.string.error_connection), getResources().getString(R.string.error_connection_text));
					}
				};
				WebserviceConnection connection = new WebserviceConnection(listener);
				WebserviceRequest request = new WebserviceRequest(UpdateService.WEBSERVICE_RECOVER_PASSWORD);
				// The value is trimmed here, but validation ran on the untrimmed value.
				request.addParameter("email", getFieldValue("email").trim());
				// Shown before sending. Both callbacks close it.
				dialog.showProgressDialog(R.string.please_wait);
				connection.sendRequest(request);
			} else {
				dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.check_field) + " \"Email\"!");
			}
		}
	}
	
	@Override
	protected String generatePage(String rawHtml)
			throws JSONException, IllegalArgumentException {
		Log.d(CustomWebviewFragment.class.getName(), "Rendering template");
		Template tpl = new Template(rawHtml);
		
		tpl.parse("page");
		return tpl.out();
	}
	
	@Override
	protected String[] getFormFields() {
		return new String[] {"email"};
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.webview_default;
	}

	@Override
	protected int getWebview() {
		return R.id.webview;
	}
	
	public boolean isValidEmail(String value) {
		// The matcher field is replaced on every call.
		matcher = pattern.matcher(value);
		return matcher.matches();
	}
	
	/**
	 * Records sideNavId with ActivityMain, hides an open filter view, then replaces the fragment
	 * in R.id.fragment_container. A null bundle means the fragment is created without arguments.
	 */
	public void startFragment(String fragmentClassName, Bundle bundle, boolean addToBackStack, int sideNavId) {
		ActivityMain.addID(sideNavId);
		if (FilterView.isDisplayed) {
			ActivityMain.filterView.hide();
		}
		Fragment f = null;
		if (bundle != null) {
			f = Fragment.instantiate(getSherlockActivity(), fragmentClassName, bundle);
		} else {
			f = Fragment.instantiate(getSherlockActivity(), fragmentClassName);
		}
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, f);
		if (addToBackStack) {
			// The entry is added under an empty name only when asked, so Back returns to this
			// page.
			transaction.addToBackStack("");
		}
		transaction.commit();
	}

}
