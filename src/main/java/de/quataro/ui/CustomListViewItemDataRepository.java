/*
 * Holds rows as instances of the inner item class and hands them out column by column. Each list
 * getter walks itemList in insertion order and builds a new list with one field per row, so index
 * i in every returned list refers to the same row. Each addItem overload calls the inner
 * constructor with the same parameters. Fields a constructor does not take end up as -1 for the
 * ints, null for date and sublabel, and false for isSectionHeader.
 */
package de.quataro.ui;

import java.util.ArrayList;

public class CustomListViewItemDataRepository {
	
	private ArrayList<CustomListViewItemData> itemList = new ArrayList<CustomListViewItemData>();
	
	/**
	 * This inner class has the same simple name as de.quataro.ui.CustomListViewItemData but is a
	 * different type; inside this file the name means the inner one.
	 */
	public class CustomListViewItemData{
		private String label;
		private String sublabel;
		private String date;
		private int icon;
		private int icon2;
		private int icon3;
		/**
		 * Set from an argument only by the constructor taking right; -1 otherwise.
		 * getWrongOrRightList reports it.
		 */
		private int isRight;
		private boolean isSectionHeader;
		
		/**
		 * sublabel is not assigned here, so it stays null; only the (label, sublabel) constructor
		 * sets it.
		 */
		public CustomListViewItemData(String label){
			this.label = label;
			this.date = null;
			this.isSectionHeader = false;
			this.icon = -1;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		public CustomListViewItemData(String label, String sublabel){
			this.label = label;
			this.sublabel = sublabel;
			this.date = null;
			this.isSectionHeader = false;
			this.icon = -1;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		
		

		public CustomListViewItemData(String label, boolean isSectionHeader){
			this.label = label;
			this.date = null;
			this.isSectionHeader = isSectionHeader;
			this.icon = -1;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}

		public CustomListViewItemData(String label, int icon, boolean isSectionHeader){
			this.label = label;
			this.date = null;
			this.isSectionHeader = isSectionHeader;
			this.icon = icon;
			this.isRight = -1;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		public CustomListViewItemData(String label, int icon, boolean isSectionHeader, int right){
			this.label = label;
			this.date = null;
			this.isSectionHeader = isSectionHeader;
			this.icon = icon;
			this.isRight = right;
			this.icon2 = -1;
			this.icon3 = -1;
		}
		/**
		 * The only constructor taking three icons; it always sets isSectionHeader to false.
		 */
		public CustomListViewItemData(String label, int icon, int icon2, int icon3){
			this.label = label;
			this.date = null;
			this.isSectionHeader = false;
			this.icon = icon;
			this.icon2 = icon2;
			this.icon3 = icon3;
			this.isRight = -1;
		}
		/**
		 * The only constructor that sets date. The matching addItem passes its attach argument in
		 * as icon.
		 */
		public CustomListViewItemData(String label, String date, int icon, boolean isSectionHeader){
			this.label = label;
			this.date = date;
			this.isSectionHeader = isSectionHeader;
			this.icon = icon;
			this.icon2 = -1;
			this.icon3 = -1;
			this.isRight = -1;
		}
		public int getIsRight(){
			return isRight;
		}
		public String getLabel(){
			return label;
		}
		public String getSubLabel(){
			return sublabel;
		}
		public boolean getIsSectionHeader(){
			return isSectionHeader;
		}
		public String getDate(){
			return date;
		}
		public int getIcon(){
			return icon;
		}
		public int getIcon2(){
			return icon2;
		}
		public int getIcon3(){
			return icon3;
		}
	}

	public void addItem(String label){
		CustomListViewItemData data = new CustomListViewItemData(label);
		itemList.add(data);
	}
	public void addItem(String label, String sublabel){
		CustomListViewItemData data = new CustomListViewItemData(label, sublabel);
		itemList.add(data);
	}
	
	public void addItem(String label, boolean isSectionHeader){
		CustomListViewItemData data = new CustomListViewItemData(label,
				isSectionHeader);
		itemList.add(data);
	}

	public void addItem(String label,int img, boolean isSectionHeader){
		CustomListViewItemData data = new CustomListViewItemData(label,
				img, isSectionHeader);
		itemList.add(data);
	}
	public void addItem(String label, int img, boolean isSectionHeader, int right){
		CustomListViewItemData data = new CustomListViewItemData(label,
				img, isSectionHeader, right);
		itemList.add(data);
	}

	public void addItem(String label, int img, int img2, int img3){
		CustomListViewItemData data = new CustomListViewItemData(label,
				img, img2, img3);
		itemList.add(data);
	}

	/**
	 * attach is stored as the row's icon, so it shows up in getIconList.
	 */
	public void addItem(String label, String date, int attach, boolean isSectionHeader){
		CustomListViewItemData data = new CustomListViewItemData(label,
				date, attach, isSectionHeader);
		itemList.add(data);
	}
	/**
	 * A null label is copied as null, and an empty repository gives an empty list.
	 */
	public ArrayList<String> getFormatedList(){
		ArrayList<String> formatedList = new ArrayList<String>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getLabel());
		}
		return formatedList;
	}
	/**
	 * Rows not built with the (label, sublabel) overload contribute null here.
	 */
	public ArrayList<String> getFormatedSublabelList(){
		ArrayList<String> formatedList = new ArrayList<String>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getSubLabel());
		}
		return formatedList;
	}
	public ArrayList<String> getDateList() {
		ArrayList<String> formatedList = new ArrayList<String>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getDate());
		}
		return formatedList;
	}
	/**
	 * Each flag is autoboxed. For example, addItem("A") then addItem("B", true) gives [false,
	 * true].
	 */
	public ArrayList<Boolean> getSectionHeaderList(){
		ArrayList<Boolean> formatedList = new ArrayList<Boolean>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getIsSectionHeader());
		}
		return formatedList;
	}
	/**
	 * -1 marks a row without an icon. For example, addItem("A") then addItem("B", 7, false) gives
	 * [-1, 7].
	 */
	public ArrayList<Integer> getIconList(){
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getIcon());
		}
		return formatedList;
	}
	public ArrayList<Integer> getIcon2List(){
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getIcon2());
		}
		return formatedList;
	}
	public ArrayList<Integer> getIcon3List(){
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getIcon3());
		}
		return formatedList;
	}
	public ArrayList<Integer> getWrongOrRightList(){
		ArrayList<Integer> formatedList = new ArrayList<Integer>();
		for(int i = 0; i<itemList.size(); i++){
			formatedList.add(itemList.get(i).getIsRight());
		}
		return formatedList;
	}
	/**
	 * Every label, including the first, is preceded by a comma and space, so labels A and B give
	 * ", A, B"; an empty repository gives an empty string.
	 */
	public String toString(){
		String s = "";
		for(int i = 0; i<itemList.size(); i++){
			s += ", " + itemList.get(i).getLabel();
		}
		return s;
	}
}
