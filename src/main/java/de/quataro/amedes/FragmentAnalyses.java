/*
 * Shows the analysis list with a search field on top. Each edit of the field reloads listItems
 * from InternalStorage using the field's text, and getDataRepository turns those items into
 * two-row entries. On resume, and from the refresh menu item, an UpdateService run can fetch new
 * data behind a progress dialog and reload the list when it ends. A click stores the item id and
 * the current search text in the host activity's intent extras and opens the details fragment. The
 * search text is read back from those extras when the list is recreated.
 */
package de.quataro.amedes;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.model.AnalysisItem;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomListFragment;
import de.quataro.ui.CustomListViewDataRepository;
import de.quataro.ui.CustomListViewItemData;

import java.util.List;

public class FragmentAnalyses extends CustomListFragment {
	
	private static final String LOG_TAG = "FragmentAnalyses";
	
	/**
	 * Intent extras shared with the details fragment; they carry "id" and "filter" between the two
	 * screens.
	 */
	private Bundle bundle;
	
	private List<AnalysisItem> listItems;
	private EditText editText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Taken from the activity's intent, so a search text saved there before opening details is
		// found again when this list is rebuilt. An empty Bundle stands in when there are no
		// extras, so later reads and writes need no null checks.
		bundle = getSherlockActivity().getIntent().getExtras();
		if(bundle == null) {
			bundle = new Bundle();
		}

		// Initialize EditText field
		editText = (EditText) view.findViewById(R.id.search_edittext);

		// Attach a listener
		editText.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		        Log.d(LOG_TAG, "EditText: After text changed");
		        // Runs after every edit, so the query follows each typed character; requestFocus
		        // keeps the cursor in the field after the rows are rebuilt.
		        listItems = InternalStorage.getAnalysisList(s.toString());
		        setData();
		        editText.requestFocus();
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {
		        Log.d(LOG_TAG, "EditText: Before text changed");
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	Log.d(LOG_TAG, "EditText: On text changed");
		    }

		});
		
	    Drawable img = getResources().getDrawable(R.drawable.ic_menu_search);
	    img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
	    editText.setCompoundDrawables(null, null, img, null);
		
	    String filter = bundle.getString("filter");
	    // The watcher is already attached, so this setText fires afterTextChanged once, which
	    // loads and shows the list for the saved filter.
	    editText.setText(filter != null ? filter : ""); //Set the given search word
	    
	    // Fill the initial list
	    listItems = InternalStorage.getAnalysisList(filter != null ? filter : "");
	    
	    return view;
	}
	
	@Override
	public void onResume() {
		
		Log.d(LOG_TAG, "Resume...");
		super.onResume();
		this.getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_analyses);
		
		// Update interval: 28 days in milliseconds
		boolean needUpdate = UpdateService.needUpdate(UpdateService.DB_TABLE_ANALYSIS, UpdateService.UPDATE_INTERVAL_ANALYSIS);
		Log.d(LOG_TAG, "Analysis list needs update: " + (needUpdate ? "YES" : "NO"));
		
		// setData below runs at once with the list as it is now; when an update was started, the
		// listener loads the list again once the update ends.
		if(needUpdate) {
			updateUserRequest();
		}
		setData();
	}
	
	private void updateUserRequest() {
		
		UpdateService.UpdateServiceListener listener = new UpdateService.UpdateServiceListener() {
			
			@Override
			public void updateServiceFinishedWithError() {
				// On error only the dialog closes, and the rows already shown stay as they were.
				dialogs.closeProgressDialog();
			}
			
			@Override
			public void updateServiceFinished() {
				Log.d(LOG_TAG, "Update service finished");
				// Reloads with the current text of the search field, as the list shows it.
				listItems = InternalStorage.getAnalysisList(editText.getText().toString());
				setData();
				dialogs.closeProgressDialog();
			}
		};
		
		dialogs.showProgressDialog(R.string.update);
		
		UpdateService updateService = new UpdateService(listener);
		updateService.updateAnalysis();
	}

	@Override
	protected CustomListViewDataRepository getDataRepository() {

		CustomListViewDataRepository data = new CustomListViewDataRepository();
        
        // Before any list has been loaded, the repository stays empty. For example, an item with
        // material "Serum" gets the row text "[Serum]".
        if(listItems != null) {
        	Log.d(LOG_TAG, "Analyses items found: " + listItems.size());
     
        	for(int i = 0; i != listItems.size(); i++) {
				AnalysisItem analysesItem = listItems.get(i);
				
				CustomListViewItemData item = new CustomListViewItemData();
				item.id = analysesItem.uid;
				item.title = analysesItem.name;
				item.text = "[" + analysesItem.material + "]";
				item.defaultLayout = R.layout.listview_item_2rows;
				item.titleViewId = R.id.title;
				item.textViewId = R.id.text;
				
				data.addItem(item);
		    }

			return data;
		} else {
			return data;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.d(LOG_TAG, "Analysis entry clicked. List item position: " + position + ". Id: " + id);
		
		// The row id is stored as "id" for FragmentAnalysesDetails, and the search text as
		// "filter" so the same query is restored on return. putExtras copies the bundle into the
		// intent, which also covers an intent that had no extras.
		bundle.putInt("id", (int) id);
		bundle.putString("filter", editText.getText().toString());
		
		getSherlockActivity().getIntent().putExtras(bundle);
		
		startFragment(FragmentAnalysesDetails.class.getName(), R.id.fragment_container, null, 0);
	}

	@Override
	protected int getMainLayout() {
		return R.layout.listview_default;
	}
	
	@Override
	protected int getHeaderViewLayout() {
		return R.layout.listview_header_searchfield;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(LOG_TAG, "On create options menu");
		// The activity hides refresh in its own menu setup; this list shows it so the user can
		// start an update by hand.
		menu.findItem(R.id.refresh).setVisible(true); // Refresh
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "Item id: " + item.getItemId());
		switch (item.getItemId()) {
			case R.id.refresh:
				// A manual refresh runs even when the update interval has not yet passed.
				updateUserRequest();
				break;
		}
		return true;
	}
}
