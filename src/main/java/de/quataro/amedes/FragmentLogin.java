/*
 * Login screen rendered from an HTML template whose form buttons come back as commands through
 * executeCustomCommand. "login" checks for a regex-valid email and a non-blank password, showing
 * an alert otherwise. It then sends both values trimmed to the login web service behind a progress
 * dialog. On an OK result it saves the credentials in Settings, resets the news last-update time
 * to 0, enables the logged-in side navigation items and shows a dialog whose button opens the news
 * fragment. "password" opens FragmentPassword. generatePage pre-fills the saved username, and
 * startFragment swaps the fragment in the container.
 */
package de.quataro.amedes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.Settings;
import de.quataro.amedes.net.UpdateService;
import de.quataro.amedes.net.WebserviceConnection;
import de.quataro.amedes.net.WebserviceRequest;
import de.quataro.amedes.net.WebserviceResponse;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomWebviewFragment;
import de.quataro.ui.widget.FilterView;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentLogin extends CustomWebviewFragment {

    private static final String LOG_TAG = "FragmentLogin";

    private static final String HTML_FILENAME = "login.html";

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    private Pattern pattern;

    /**
     * Replaced on every isValidEmail call.
     */
    private Matcher matcher;

    private CustomDialogs dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
        loadContent(HTML_FILENAME);

        // Show errors
        dialog = new CustomDialogs(getSherlockActivity());
        // isValidEmail uses this pattern, so it must not be called before onCreateView has run.
        pattern = Pattern.compile(EMAIL_PATTERN);
        return view;
    }

    @Override
    public void executeCustomCommand(String commandType, String commandName, final String[] params) {
        Log.d(LOG_TAG, "Execute command: " + commandName + " (type: " + commandType + ")");
        // The two checks are independent ifs; a command type matches at most one of them.
        if (commandType.equals("login")) {
            // Login button clicked
            // Check if user data is valid (check email address and password)
            if (isLoginDataValid()) {
                // Both callbacks close the progress dialog opened just before the request is sent.
                WebserviceConnection connection = new WebserviceConnection(new WebserviceConnection.WebserviceConnectionListener() {

                    @Override
                    public void connectionError() {
                        Log.d(LOG_TAG, "Error while connection");
                        dialog.closeProgressDialog();
                        dialog.showAlert(getResources().getString(R.string.error_connection), getResources().getString(R.string.error_connection_text));
                    }

                    @Override
                    public void connectionDidLoadResponse(WebserviceResponse response) {
                        dialog.closeProgressDialog();
                        if (response.getResult().equals(WebserviceResponse.RESPONSE_RESULT_OK)) {
                            // Login successful
                            // Save data
                            Settings.getInstance(getSherlockActivity()).saveLogin(getFieldValue(getFormFields()[0]), getFieldValue(getFormFields()[1]));
                            // Reset the last news update
                            InternalStorage.setLastUpdate(new Date(0), UpdateService.DB_TABLE_NEWS);

                            ActivityMain.setSideNavItemsIfLoggedIn(true);
                            // Show news that login was successful
                            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                            builder.setTitle(R.string.login_success);
                            builder.setMessage(R.string.login_success_text);
                            // The dialog cannot be dismissed without pressing Ok, which is what
                            // opens the news screen.
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Start news fragment
                                    startFragment(FragmentNews.class.getName(), null, true, R.id.menu_item_news);
                                }
                            });
                            // This local dialog shadows the CustomDialogs field only inside this
                            // branch.
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // Error while logging in (Display error dialog)
                            dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.login_failed));
                        }
                    }
                });
                WebserviceRequest request = new WebserviceRequest(UpdateService.WEBSERVICE_LOGIN);
                // Values are trimmed before sending, while the email regex check ran on the
                // untrimmed text.
                request.addParameter("email", getFieldValue(getFormFields()[0]).trim());
                request.addParameter("password", getFieldValue(getFormFields()[1]).trim());
                dialog.showProgressDialog(R.string.logging_in);
                connection.sendRequest(request);
            }
        }
        if (commandType.equals("password")) {
            // Forgot password button clicked
            startFragment(FragmentPassword.class.getName(), null, true, 0);
        }
    }

    private boolean isLoginDataValid() {
        boolean valid = false;
        // Because the regex is anchored and allows no spaces, an email with leading or trailing
        // spaces fails here. Only the first failing field is reported.
        if (getFieldValue("email") != null && !getFieldValue("email").trim().isEmpty() && isValidEmail(getFieldValue("email"))) {
            if (getFieldValue("password") != null && !getFieldValue("password").trim().isEmpty()) {
                valid = true;
            } else {
                dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.check_field) + " \"password!\"");
            }
        } else {
            dialog.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.check_field) + " \"email!\"");
        }
        return valid;
    }

    /**
     * Validate email with regular expression
     * 
     * @param email
     * @return true valid email, false invalid email
     */
    public boolean isValidEmail(String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected String generatePage(String content) throws JSONException, IllegalArgumentException {
        Log.d(CustomWebviewFragment.class.getName(), "Rendering template");
        Template tpl = new Template(content);

        // Display username if saved (default empty)
        String username = Settings.getInstance(getSherlockActivity()).getUsername();
        // A blank saved username becomes an empty string, so the "page.email" block is parsed in
        // every case.
        if (username != null && !username.trim().isEmpty()) {
            tpl.assign("email", TextUtils.htmlEncode(username));
        } else {
            tpl.assign("email", "");
        }
        tpl.parse("page.email");

        // Parse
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
    protected String[] getFormFields() {
        return new String[] { "email", "password" };
    }

    // START FRAGMENT
    public void startFragment(String className, Bundle args, boolean add, int id) {
        // The id is registered with ActivityMain before the transaction; callers pass 0 when no
        // menu item applies.
        ActivityMain.addID(id);
        if (FilterView.isDisplayed) {
            ActivityMain.filterView.hide();
        }
        Fragment newFragment;
        if (args != null) {
            // When args is null, the overload without arguments is used.
            newFragment = Fragment.instantiate(this.getSherlockActivity(), className, args);
        } else {
            newFragment = Fragment.instantiate(getSherlockActivity(), className);
        }
        // Create fragment transaction and replace fragment
        FragmentTransaction transaction = this.getSherlockActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFragment);
        // Only add if necessary
        if (add) {
            // Only when add is true can the back button return to this fragment; otherwise the
            // replace is not recorded on the back stack.
            transaction.addToBackStack("");
        }
        // Commit fragment
        transaction.commit();
    }
}
