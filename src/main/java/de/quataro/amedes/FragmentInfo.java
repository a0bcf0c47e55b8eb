/*
 * Shows the info page in a web view. onCreateView lets the base fragment build its view from the
 * layout and web view ids returned below, then passes info.html to the inherited loadContent.
 * onResume sets the action bar title each time the fragment is resumed.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.ui.CustomWebviewFragment;

public class FragmentInfo extends CustomWebviewFragment {
	
	private static final String LOG_TAG = "FragmentInfo";
	private static final String HTML_FILENAME = "info.html";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// load content for page
		Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
		loadContent(HTML_FILENAME);

		return rootView;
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
		// The side menu pages each set their own title on resume, so this one replaces whatever
		// the previous page showed.
		getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_info);
	}

}
