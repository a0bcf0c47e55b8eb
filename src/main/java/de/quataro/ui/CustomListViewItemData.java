/*
 * Plain data for one list row: the values to show, the layout to inflate, and which view ids in
 * that layout receive each value. A view id of 0 or an image id of -1 marks a field as unused.
 */
package de.quataro.ui;

public class CustomListViewItemData {

	public static final int LIST_ITEM_DEFAULT = 101;
	public static final int LIST_ITEM_HEADER = 102;
	
	public int type = LIST_ITEM_DEFAULT;

	public boolean enabled = true;
	public int id = 0;

	public String title;
	public String text;
	public String date;
	public int icon1ImgId = -1;
	public int icon2ImgId = -1;
	public int icon3ImgId = -1;

	public int defaultLayout = 0;

	public int titleViewId = 0;
	public int textViewId = 0;
	public int dateViewId = 0;

	public int icon1ViewId = 0;
	public int icon2ViewId = 0;
	public int icon3ViewId = 0;
}
