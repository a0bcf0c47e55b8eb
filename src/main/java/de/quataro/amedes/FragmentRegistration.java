/*
 * Runs the registration form in a web view. The page lists every stored news department as an
 * option. On a "register" command, the fields are validated first, then every form field is sent
 * to the register web service. On an OK result the login is saved, the news last-update time is
 * reset to the epoch, the side navigation is switched to logged-in mode, and the news list opens
 * without a back-stack entry. formFieldNames supplies the label for each field named in
 * getFormFields, matched by array index.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.amedes.data.Common;
import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.Settings;
import de.quataro.amedes.data.model.NewsDepartmentItem;
import de.quataro.amedes.net.UpdateService;
import de.quataro.amedes.net.WebserviceConnection;
import de.quataro.amedes.net.WebserviceRequest;
import de.quataro.amedes.net.WebserviceResponse;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomWebviewFragment;
import de.quataro.ui.widget.FilterView;

import java.util.Date;
import java.util.List;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentRegistration extends CustomWebviewFragment {

	private static final String LOG_TAG = "FragmentRegistration";
	private static final String HTML_FILENAME = "registration.html";
	
	private CustomDialogs dialog;
	
	/**
	 * Parallel to getFormFields by index, with 11 entries each. Reordering one array without the
	 * other makes alerts name the wrong field.
	 */
	private String[] formFieldNames = {
			"Titel",
			"Anrede",
			"Nachname",
			"Vorname",
			"Straße, Hausnummer",
			"PLZ",
			"Ort",
			"Fachbereich",
			"Email",
			"Passwort",
			"Passwort bestätigen"
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// load content for page
		Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
		loadContent(HTML_FILENAME);
		
		dialog = new CustomDialogs(getSherlockActivity());
		
		return rootView;
	}
	
	@Override
	public void executeCustomCommand(String commandType, String commandName, String[] parameters) {
		Log.d(LOG_TAG, "Execute command: " + commandName + " (type: " + commandType + ")");
		// Any other command type is ignored.
		if (commandType.equals("register")) {
			if (isUserDataValid()) {
				WebserviceConnection.WebserviceConnectionListener listener = new WebserviceConnection.WebserviceConnectionListener() {
					@Override
					public void connectionDidLoadResponse(WebserviceResponse response) {
						dialog.closeProgressDialog();
						if (response.getResult().equals(WebserviceResponse.RESPONSE_RESULT_OK)) {
							Settings.getInstance(getSherlockActivity()).saveLogin(getFieldValue("email"), getFieldValue("password"));
							// FragmentNews passes getLastUpdate().getTime()/1000 to updateNews, so
							// after this reset it sends 0.
							InternalStorage.setLastUpdate(new Date(0), UpdateService.DB_TABLE_NEWS);
							ActivityMain.setSideNavItemsIfLoggedIn(true);
							// No back-stack entry, so Back does not return to the completed form.
							// R.id.menu_item_news is recorded with ActivityMain.
							startFragment(FragmentNews.class.getName(), null, false, R.id.menu_item_news);
							dialog.showAlert(getResources().getString(R.string.register_success), getResources().getString(R.string.register_success_text));
						} else {
							dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.register_failed_text));
						}
					}
					@Override
					public void connectionError() {
						dialog.closeProgressDialog();
						dialog.showAlert(getResources().getString(R.string.error_connection), getResources().getString(R.string.error_connection_text));
					}
				};
				WebserviceConnection connection = new WebserviceConnection(listener);
				WebserviceRequest request = new WebserviceRequest(UpdateService.WEBSERVICE_REGISTER);
		
				// Every field is sent under its own name, including password2, with its value as
				// read from the form.
				String[] params = getFormFields();
				for (int i = 0; i < params.length; i++) {
					request.addParameter(params[i], getFieldValue(params[i]));
					Log.d(LOG_TAG, "Params: " + params[i]);
				}
		
				// The request is sent before the progress dialog is shown. Both callbacks close
				// the dialog.
				connection.sendRequest(request);
				dialog.showProgressDialog(R.string.register);
			}
		}
	}
	
	/**
	 * Stops at the first bad field and shows an alert with that field's label. For example, an
	 * empty "lastname" at index 2 produces an alert naming "Nachname".
	 */
	private boolean isUserDataValid() {
		String[] params = getFormFields();
		for (int i = 0; i < params.length; i++) {
			// "-1" is the department value checked here as not selected. Any other department
			// value still goes through the non-empty check below.
			if (params[i].equals("department") && getFieldValue(params[i]).equals("-1")) {
				dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.check_field) + " \"" + formFieldNames[i] + "\"!");
				return false;
			} else {
				// the first field (title) is optional
				if (params[i].equals(params[0])) {
					Log.d(LOG_TAG, "Field value: " + getFieldValue(params[i]));
				} else if (!isValidField(getFieldValue(params[i]))) {
					dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.check_field) + " \"" + formFieldNames[i] + "\"!");
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean isValidField(String value) {
		// A field counts as valid when it is non-null and Common.isStringEmpty rejects it as not
		// empty.
		if (value != null && !Common.isStringEmpty(value)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected String[] getFormFields() {
		return new String[] {"title", "gender", "lastname", "firstname", "address", "zip", "city", "department", "email", "password", "password2"};
	}
	
	@Override
	protected String generatePage(String rawHtml)
			throws JSONException, IllegalArgumentException {
		Log.d(CustomWebviewFragment.class.getName(), "Rendering template");
		Template tpl = new Template(rawHtml);
		
		List<NewsDepartmentItem> departmentList = InternalStorage.getNewsDepartmentList();
		// The "page.categories" block is parsed once per department, which repeats it in the
		// output. Names are HTML-escaped, and uids become the option values.
		for (NewsDepartmentItem department : departmentList) {
			tpl.assign("name", department.name != null ? TextUtils.htmlEncode(department.name) : null);
			tpl.assign("uid", Integer.toString(department.uid));
			tpl.parse("page.categories");
		}
		
		// The outer "page" block is parsed after all the category rows are added.
		tpl.parse("page");
		return tpl.out();
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.webview_default;
	}

	@Override
	protected int getWebview() {
		return R.id.webview;
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_registration);
	}
	
	public void startFragment(String fragmentClassName, Bundle bundle, boolean addToBackStack, int sideNavId) {
		// Records sideNavId, hides an open filter view, then replaces R.id.fragment_container with
		// the new fragment. The bundle is optional, and a back-stack entry is added only when
		// asked.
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
			transaction.addToBackStack("");
		}
		transaction.commit();
	}

}
