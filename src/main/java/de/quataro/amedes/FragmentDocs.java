/*
 * Shows the stored documents of one type as a web page built from the docs.html template, and
 * refreshes them from the server when they are due or on request. docType is read from the
 * "docType" argument before the superclass creates the view and before loadContent runs.
 * generatePage fills the "page.docs" block once for each DocsItem from InternalStorage and then
 * parses the outer "page" block. onResume sets the title and calls updateUserRequest when that
 * type's timestamp key is due, and the refresh menu item does the same. A successful update
 * reloads the page with loadContent; an error closes the progress dialog and shows an alert.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.model.DocsItem;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomWebviewFragment;

import java.util.List;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentDocs extends CustomWebviewFragment {
	
	private static final String LOG_TAG = "FragmentDocs";
	private static final String HTML_FILENAME = "docs.html";
	
	/**
	 * Passed as the docType argument; they choose the title, the InternalStorage list and the
	 * update timestamp key.
	 */
	public static final int DOCS_TYPE1 = 1;
	public static final int DOCS_TYPE2 = 2;
	public static final int DOCS_TYPE3 = 3;
	
	private int docType = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before super.onCreateView and loadContent, because generatePage and the
		// update use it.
		docType = getArguments().getInt("docType");
		
		Log.d(LOG_TAG, "Create fragment for doc type: " + docType);
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		setHasOptionsMenu(true);
	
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
		Log.d(CustomWebviewFragment.class.getName(), "Rendering template");
		
		Template tpl = new Template(content);
		
		List<DocsItem> docs = InternalStorage.getDocumentsList(docType);		
		
		// Assigns text and parses the nested block once for each document, so the block repeats
		// per entry; with an empty list it is never parsed.
		for (DocsItem item : docs) {
			tpl.assign("text", item.text);
			tpl.parse("page.docs");
		}
			
		// Parsed last so that the outer page contains all the document blocks collected above.
		tpl.parse("page");
		
		return tpl.out();
	}
	
	private void updateUserRequest() {
		UpdateService.UpdateServiceListener updateServiceListener = new UpdateService.UpdateServiceListener() {

			@Override
			public void updateServiceFinished() {
				Log.d(LOG_TAG, "Update service finished");
				
				Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
				// Reloading the template runs generatePage again over the updated stored
				// documents.
				loadContent(HTML_FILENAME);
				
				dialogs.closeProgressDialog();
			}

			@Override
			public void updateServiceFinishedWithError() {
				dialogs.closeProgressDialog();
				// Unlike success, an error leaves the current page unchanged and tells the user
				// with an alert.
				dialogs.showAlert("Fehler!", "Es ist ein Fehler w\u00e4hrend der Aktualisierung aufgetreten!");
			}
		};
		
		dialogs.showProgressDialog(R.string.update);
		
		UpdateService updateService = new UpdateService(updateServiceListener);
		updateService.updateDocuments(docType);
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(LOG_TAG, "On create options menu");
		
		// The refresh item is shown for every doc type.
		menu.findItem(R.id.refresh).setVisible(true);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "Item id: " + item.getItemId());
		
		switch (item.getItemId()) {
			case R.id.refresh:
				updateUserRequest();
				break;
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		
		// Stays 0 when docType matches none of the three constants.
		int title = 0;
		if (docType == DOCS_TYPE1) {
			title = R.string.menu_item_docs1;
		}
		else if (docType == DOCS_TYPE2) {
			title = R.string.menu_item_docs2;
		}
		else if (docType == DOCS_TYPE3) {
			title = R.string.menu_item_docs3;
		}
		
		// Set title in header
		getSherlockActivity().getSupportActionBar().setTitle(title);
		
		// Update interval: one week in milliseconds
		boolean needUpdate = UpdateService.needUpdate(UpdateService.DB_TABLE_DOCUMENTS + "_" + docType, UpdateService.UPDATE_INTERVAL_DOCUMENTS);
		Log.d(LOG_TAG, "Documents need update: " + (needUpdate ? "YES" : "NO"));
		
    	if (needUpdate) {
    		updateUserRequest();
    	}
	}

}
