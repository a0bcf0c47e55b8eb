/*
 * Renders one contact location's details in a web view from the contact_details.html template.
 * onCreateView lets the superclass build the view and then calls loadContent. generatePage takes
 * the template text and fills its laboratory and content slots from the "html_lab" and
 * "html_content" arguments that FragmentContactLocations sets.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.ui.CustomWebviewFragment;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentContactLocationsDetails extends CustomWebviewFragment {
		
	private static final String LOG_TAG = "FragmentContactLocationsDetails";
	private static final String HTML_FILENAME = "contact_details.html";
	
	private String htmlContent;
	private String htmlLab;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
	
		Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
		loadContent(HTML_FILENAME);
		
		return view;
	}
	
	@Override
	public void executeCustomCommand(String commandType, String commandName, String[] parameters) {
		Log.d(LOG_TAG, "Execute command: " + commandName + " (type: " + commandType + ")");
	}
	
	@Override
	protected String generatePage(String content) throws JSONException, IllegalArgumentException {
		htmlContent = getArguments().getString("html_content");
		htmlLab = getArguments().getString("html_lab");
		
		Log.d(LOG_TAG, "HtmlContent: " + htmlContent);
		
		Template tpl = new Template(content);
		
		tpl.assign("laboratory", htmlLab);
		tpl.assign("content", htmlContent);
			
		// Parsing the "page" block renders the assigned values, and out returns the finished text.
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
	}

}
