/*
 * Loads a fixed external web page into the inherited web view instead of a local template, after
 * turning on zoom and overview settings. The action bar title is set on each resume.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.ui.CustomWebviewFragment;

public class FragmentVacList extends CustomWebviewFragment {
	
	private static final String LOG_TAG = "FragmentVacList";
	private static final String VAC_LIST_URL = "http://www.fit-for-travel.de/ueber-300-reiseziele.thtml";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The settings are applied before loadURL so the first load already uses them.
		changeWebviewSettings();

		Log.d(LOG_TAG, "Load content: " + VAC_LIST_URL);
		loadURL(VAC_LIST_URL);
		
		return rootView;
	}
	
	/**
	 * Built-in zoom controls and zoom support allow pinch zoom. Wide viewport with overview mode
	 * lays the page out at full width, then shows it zoomed out to fit the screen.
	 */
	private void changeWebviewSettings() {
		contentView.getSettings().setBuiltInZoomControls(true);
		contentView.getSettings().setSupportZoom(true);
		contentView.getSettings().setLoadWithOverviewMode(true);
		contentView.getSettings().setUseWideViewPort(true);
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
		getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_vac_list);
	}

}
