/*
 * Ordered list of CustomListViewItemData entries that CustomListViewAdapter reads by position.
 */
package de.quataro.ui;

import java.util.ArrayList;

public class CustomListViewDataRepository {

	private ArrayList<CustomListViewItemData> list;

	public CustomListViewDataRepository() {
		list = new ArrayList<CustomListViewItemData>();
	}

	public CustomListViewItemData getItem(int position) {
		return list.get(position);
	}

	/**
	 * Returns the internal list itself, not a copy, so edits through it change what getItem and
	 * getCount return.
	 */
	public ArrayList<CustomListViewItemData> getList() {
		return list;
	}

	public void addItem(CustomListViewItemData item) {
		list.add(item);
	}

	public int getListItemTypeCount() {
		// Headers and rows, see CustomListViewAdapter.getItemViewType.
		return 2;
	}

	public int getCount() {
		return list != null ? list.size() : 0;
	}

}
