/*
 * Base list screen. onCreateView inflates the layout from getMainLayout and finds its ListView. It
 * then adds an optional header and footer and calls setData, which builds a CustomListViewAdapter
 * over the repository from getDataRepository. Subclasses supply the main layout and may override
 * the header, footer and repository hooks; a layout id of 0 means no header or footer.
 * startFragment swaps a container's content for a new fragment after recording its id in
 * ActivityMain and hiding an open filter view.
 */
package de.quataro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.quataro.amedes.ActivityMain;
import de.quataro.ui.widget.FilterView;

public abstract class CustomListFragment extends SherlockListFragment {

	private final static String LOG_TAG = "CustomListFragment";

	protected CustomListViewAdapter adapter;
	protected CustomDialogs dialogs;

	protected ListView listView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getMainLayout(), container, false);

		// The main layout must hold a ListView with android.R.id.list. If it is missing, listView
		// is null and adding a header or footer fails.
		listView = (ListView)rootView.findViewById(android.R.id.list);

		// Header and footer are added before setData; ListView on older Android versions rejects
		// addHeaderView once an adapter is set.
		inflateHeaderViewLayout(inflater);
		inflateFooterViewLayout(inflater);

		setData();

		dialogs = new CustomDialogs(getSherlockActivity());
		
		return rootView;
	}

	protected void inflateHeaderViewLayout(LayoutInflater inflater) {
		if (getHeaderViewLayout() != 0) {
			ViewGroup header = (ViewGroup)inflater.inflate(getHeaderViewLayout(), null, false);
			// isSelectable false keeps the header from being clicked or selected, and no data
			// object is attached to it.
			listView.addHeaderView(header, null, false);
		}
	}

	protected void inflateFooterViewLayout(LayoutInflater inflater) {
		if (getFooterViewLayout() != 0) {
			ViewGroup footer = (ViewGroup)inflater.inflate(getFooterViewLayout(), null, false);
			listView.addFooterView(footer, null, false);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The logged id comes from CustomListViewAdapter.getItemId, which is the item's id field,
		// 0 unless set.
		Log.d(CustomListFragment.class.getName(), "Item clicked: " + id);
	}

	/**
	 * containerViewId is the container whose fragment gets replaced. fragmentID is what
	 * ActivityMain.addID records. With the back stack entry, Back restores the replaced fragment.
	 */
	public void startFragment(String fragmentName, int containerViewId, Bundle extras, int fragmentID){
		ActivityMain.addID(fragmentID);
		if(FilterView.isDisplayed) ActivityMain.filterView.hide();
		
		Fragment newFragment;
		if (extras!=null) newFragment = Fragment.instantiate(getSherlockActivity(), fragmentName, extras);
		else newFragment = Fragment.instantiate(getSherlockActivity(), fragmentName);

		// Add transaction
		FragmentTransaction transaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		// replace, not add: the fragment now in containerViewId is removed.
		// CustomFragment.startFragment instead adds over android.R.id.content.
		transaction.replace(containerViewId, newFragment);
		transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commit();
	}

	/**
	 * With the default getDataRepository the repository is empty, so the list shows nothing unless
	 * a subclass overrides it.
	 */
	protected void setData() {
		Log.d(LOG_TAG, "Set data");
		// Adapter auf getListView setzen
		adapter = new CustomListViewAdapter(
				getSherlockActivity(), getDataRepository());
		setListAdapter(adapter);
	}

	protected CustomListViewDataRepository getDataRepository() {
		return new CustomListViewDataRepository();
	}

	/**
	 * 0 means no header; a subclass returns a layout resource id to get one, and
	 * getFooterViewLayout works the same way.
	 */
	protected int getHeaderViewLayout() {
		return 0;
	}

	protected int getFooterViewLayout() {
		return 0;
	}

	protected abstract int getMainLayout();
}
