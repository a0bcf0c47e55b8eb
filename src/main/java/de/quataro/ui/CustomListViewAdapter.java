/*
 * Adapter that renders CustomListViewItemData entries from a CustomListViewDataRepository. Each
 * row is inflated from the item's own defaultLayout, and a field is filled only when both its view
 * id and its value are set. Header items, of type LIST_ITEM_HEADER, get view type 1 and are never
 * enabled; every other item gets type 0. Count, items and ids are read straight from the
 * repository.
 */
package de.quataro.ui;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

@SuppressLint("ResourceAsColor")
public class CustomListViewAdapter extends BaseAdapter {
	private final static String LOG_TAG = "CustomListViewAdapter";

	// Handles the View creation for a custom list view
	private SherlockFragmentActivity activity;
	private CustomListViewDataRepository data;

	public CustomListViewAdapter(SherlockFragmentActivity activity,
			CustomListViewDataRepository data) {
		Log.d(LOG_TAG, "Create custom list adapter");
		this.activity = activity;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// The layout comes from each item, so rows in one list may differ. defaultLayout must be a
		// real layout resource, since inflating its default of 0 throws.
		convertView = inflater.inflate(data.getItem(position).defaultLayout, parent, false);
		// A view id of 0 or a null value skips the field and leaves what the layout shows. A
		// nonzero id must exist in the inflated layout, or findViewById returns null.
		if (data.getItem(position).titleViewId != 0
				&& data.getItem(position).title != null) {
			TextView titleView = (TextView)convertView.findViewById(data.getItem(position).titleViewId);
			titleView.setText(data.getItem(position).title);
		}
		if (data.getItem(position).textViewId != 0
				&& data.getItem(position).text != null) {
			TextView textView = (TextView)convertView.findViewById(data.getItem(position).textViewId);
			textView.setText(data.getItem(position).text);
		}
		if (data.getItem(position).dateViewId != 0
				&& data.getItem(position).date != null) {
			TextView dateView = (TextView)convertView.findViewById(data.getItem(position).dateViewId);
			dateView.setText(data.getItem(position).date);
		}
		// Icons use -1, not 0, for no image. For example, with icon1ViewId set but icon1ImgId
		// still -1, the ImageView keeps the layout's image.
		if (data.getItem(position).icon1ViewId != 0
				&& data.getItem(position).icon1ImgId != -1){
			ImageView iconView = (ImageView)convertView.findViewById(data.getItem(position).icon1ViewId);
			iconView.setImageResource(data.getItem(position).icon1ImgId);
		}
		if (data.getItem(position).icon2ViewId != 0
				&& data.getItem(position).icon2ImgId != -1){
			ImageView iconView = (ImageView)convertView.findViewById(data.getItem(position).icon2ViewId);
			iconView.setImageResource(data.getItem(position).icon2ImgId);
		}
		if (data.getItem(position).icon3ViewId != 0
				&& data.getItem(position).icon3ImgId != -1){
			ImageView iconView = (ImageView)convertView.findViewById(data.getItem(position).icon3ViewId);
			iconView.setImageResource(data.getItem(position).icon3ImgId);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return data.getCount();
	}

	@Override
	public CustomListViewItemData getItem(int position) {
		return data.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return data.getItem(position).id;
	}

	/**
	 * Both results must stay below getViewTypeCount, which the repository fixes at 2. A header
	 * yields 1; any other type, including LIST_ITEM_DEFAULT, yields 0.
	 */
	@Override
	public int getItemViewType(int pos) {
		// Headers and rows, numbered from 0 as ListView expects
		return data.getItem(pos).type == CustomListViewItemData.LIST_ITEM_HEADER ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return data.getListItemTypeCount();
	}

	/**
	 * Reports empty for a null repository or for a count of 0 or less.
	 */
	@Override
	public boolean isEmpty() {
		if (data == null)
			return true;
		else if (data.getCount() <= 0)
			return true;
		else
			return false;
	}

	/**
	 * Returning false makes ListView ask isEnabled for each position, which is how header rows
	 * become unclickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * A row is clickable only if its enabled flag is true and it is not a header, so a header with
	 * enabled true still returns false.
	 */
	@Override
	public boolean isEnabled(int position) {
		return data.getItem(position).enabled
				&& data.getItem(position).type != CustomListViewItemData.LIST_ITEM_HEADER;
	}
}
