/*
 * Lists contact locations of one type, lab or consultation, grouped under category headers, and
 * opens a details page for a tapped entry. The type comes from the "locationType" argument in
 * onCreateView; getDataRepository loads the matching list into clItemsList and builds rows,
 * inserting a header row whenever the category changes. onResume sets the title, starts
 * updateUserRequest when the stored table is older than its interval, and calls setData. On
 * success the update listener reloads clItemsList and calls setData again. Clicks turn the row id
 * back into a clItemsList index and pass that item's info and location to
 * FragmentContactLocationsDetails.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.model.ContactLocationItem;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomListFragment;
import de.quataro.ui.CustomListViewDataRepository;
import de.quataro.ui.CustomListViewItemData;

import java.util.List;

public class FragmentContactLocations extends CustomListFragment {
	
	/**
	 * Values expected in the locationType argument; they also select the list in
	 * InternalStorage.getContactLocations.
	 */
	public static final int LOCATION_TYPE_LAB = 101;
	public static final int LOCATION_TYPE_CONSULTATION = 102;
	
	private static final String LOG_TAG = "FragmentContactLocations";

	/**
	 * With any value other than the two constants, getDataRepository loads no list.
	 */
	private int locationType; 
	
	/**
	 * The list this fragment loaded last, of its own location type; onListItemClick reads it.
	 */
	private List<ContactLocationItem> clItemsList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set locationType to the given value 
		locationType = getArguments().getInt("locationType");
		
		Log.d(LOG_TAG, "Create fragment for location type: " + locationType);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected CustomListViewDataRepository getDataRepository() {
		
		if (locationType == LOCATION_TYPE_LAB) {
			clItemsList = InternalStorage.getContactLocations(LOCATION_TYPE_LAB);
		}
		else if (locationType == LOCATION_TYPE_CONSULTATION) {
			clItemsList = InternalStorage.getContactLocations(LOCATION_TYPE_CONSULTATION);
		}
		
		CustomListViewDataRepository data = new CustomListViewDataRepository();
		
		// Starts empty so that the first item opens a section, unless its own category is empty
		// too.
		String category = "";
				
		if (clItemsList != null) {
			// Iterate over list items
			for (int i = 0; i < clItemsList.size(); i++) {
				ContactLocationItem clItem = clItemsList.get(i);
				
				CustomListViewItemData item = new CustomListViewItemData();
				
				// Switch category and init new section
				if (!clItem.category.equals(category)) {
					category = clItem.category;
					
					// Create new section and add header
					CustomListViewItemData sHeader = new CustomListViewItemData();
					sHeader.title = clItem.category;
					sHeader.titleViewId = R.id.title;
					sHeader.type = CustomListViewItemData.LIST_ITEM_HEADER;
					sHeader.defaultLayout = R.layout.listview_item_header;
					
					Log.d(LOG_TAG, "Category: " + clItem.category);
					
					data.addItem(sHeader);
					
					Log.d(LOG_TAG, "Header position: " + (data.getCount() - 1));
				}				
				
				// Stores the 1-based index into clItemsList rather than the row position, so
				// header rows do not shift it; onListItemClick subtracts 1 to get the index back.
				item.id = i + 1;
				item.title = clItem.location;
				item.defaultLayout = R.layout.listview_item_default;
				item.titleViewId = R.id.title;
				
				data.addItem(item);
			}
			
			return data;
		}
		else {
			return data;
		}
	}

	
	/**
	 * Opens the progress dialog before starting the download; both callbacks close it, and only
	 * success reloads the list.
	 */
	private void updateUserRequest() {
		UpdateService.UpdateServiceListener updateServiceListener = new UpdateService.UpdateServiceListener() {
			
			@Override
			public void updateServiceFinished() {
				Log.d(LOG_TAG, "Update service finished");
				
				// Fill clItemslist
				clItemsList = InternalStorage.getContactLocations(locationType);
				
				// Redraws the list from the reloaded data.
				setData();
				
				dialogs.closeProgressDialog();
			}
			
			@Override
			public void updateServiceFinishedWithError() {
				dialogs.closeProgressDialog();
			}
		};
		
		dialogs.showProgressDialog(R.string.update);
		
		UpdateService updateService = new UpdateService(updateServiceListener);
		updateService.updateContactLocations();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.d(LOG_TAG, "Location entry clicked. List item position: " + position + ". Id: " + id);
		
		Bundle bundle = new Bundle();
		// The index id - 1 matches item.id = i + 1 from getDataRepository; info becomes the page
		// body and location the heading that FragmentContactLocationsDetails reads.
		bundle.putString("html_content", clItemsList.get((int)id - 1).info);
		bundle.putString("html_lab", clItemsList.get((int)id - 1).location);
		
		startFragment(FragmentContactLocationsDetails.class.getName(), R.id.fragment_container, bundle, 0);
	}
	
	@Override
	protected int getMainLayout() {
        return R.layout.listview_default;
    }
	
	@Override
	public void onResume() {
		super.onResume();		
		
		// Set title in header
		int title;
		// Any type other than consultation, including an unknown one, gets the lab title.
		if (locationType == LOCATION_TYPE_CONSULTATION) {
			title = R.string.menu_item_contact_consultation;
		}
		else {
			title = R.string.menu_item_contact_labor;
		}
		getSherlockActivity().getSupportActionBar().setTitle(title);
		
		// Set the options menu
		setHasOptionsMenu(true);		
		
		// Update interval: one week in milliseconds
		boolean needUpdate = UpdateService.needUpdate(UpdateService.DB_TABLE_CONTACT_LOCATIONS, UpdateService.UPDATE_INTERVAL_CONTACT_LOCATION);
		Log.d(LOG_TAG, "Contact location list needs update: " + (needUpdate ? "YES" : "NO"));
		
    	if (needUpdate) {
    		updateUserRequest();
    	}
    	
		// Draws the stored data at once even while a download runs; the success callback calls
		// setData again with the new data.
		setData();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh only for the lab list
		if (locationType == LOCATION_TYPE_LAB) {
			menu.findItem(R.id.refresh).setVisible(true);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "Item id: " + item.getItemId());
		
		if (locationType == LOCATION_TYPE_LAB) {
			switch (item.getItemId()) {
				case R.id.refresh:
					Log.d(LOG_TAG, "Refresh clicked");
					updateUserRequest();
					break;
			}
		}
		// Returns true for every item, including all items when the type is consultation, so the
		// selection always counts as handled.
		return true;
	}
	
}
