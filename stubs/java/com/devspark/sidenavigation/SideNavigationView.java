/*
 * Stand-in for the SideNavigation library's view (com.devspark.sidenavigation), which no
 * registry serves. Shows the items of a menu resource as a list at one side of the screen;
 * it is visible only while the menu is open.
 */
package com.devspark.sidenavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SideNavigationView extends LinearLayout {

	public enum Mode {
		LEFT, RIGHT
	}

	private final ListView listView;
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private ISideNavigationCallback callback;

	public SideNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
		listView = new ListView(context);
		listView.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
		addView(listView, new LinearLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 2 / 3, LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuItem item = items.get(position);
				hideMenu();
				if (callback == null) {
					return;
				}
				if (item.isEnabled()) {
					callback.onSideNavigationItemClick(item.getItemId(), view);
				} else {
					callback.onSideNavigationDisabledItemClick(item.getItemId());
				}
			}
		});
	}

	public void setMenuItems(int menuId) {
		Menu menu = new PopupMenu(getContext(), this).getMenu();
		new android.view.MenuInflater(getContext()).inflate(menuId, menu);
		items.clear();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		listView.setAdapter(new ArrayAdapter<MenuItem>(getContext(), android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).getTitle());
				view.setTextColor(getItem(position).isEnabled() ? Color.WHITE : Color.rgb(0x90, 0xA4, 0xAE));
				return view;
			}
		});
	}

	public void setMenuClickCallback(ISideNavigationCallback callback) {
		this.callback = callback;
	}

	public void setMode(Mode mode) {
		setGravity(mode == Mode.LEFT ? Gravity.LEFT : Gravity.RIGHT);
	}

	/**
	 * Opening and closing only switch visibility at once; the SideNavigation library slides the
	 * menu in and out with an animation.
	 */
	public void toggleMenu() {
		if (isShown()) {
			hideMenu();
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	public void hideMenu() {
		setVisibility(View.GONE);
	}

	/** Whether the menu is open. */
	@Override
	public boolean isShown() {
		return getVisibility() == View.VISIBLE;
	}
}
