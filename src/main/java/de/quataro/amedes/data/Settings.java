/*
 * Keeps login data, a user profile and list filter choices in one private SharedPreferences file,
 * reached through a single shared instance. Each save method opens an editor, writes its keys and
 * commits synchronously. Each getter returns a fixed default when its key was never written.
 * InternalStorage reads the doc and team sorting, date range and event values to build course
 * queries.
 */
package de.quataro.amedes.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	/**
	 * Name of the preferences file that holds every key below.
	 */
	private static final String KEY = "AmedesSettings";
	
	private static final String USERNAME = "Login_username";
	private static final String PASSWORD = "Login_password";
	private static final String NEWS_FILTER = "news_filter";
	private static final String NEWS_ID = "news_id";
	private static final String DOC_FILTER_SORTING = "doc_sorting";
	private static final String DOC_FILTER_START = "doc_start_date";
	private static final String DOC_FILTER_END = "doc_end_date";
	private static final String DOC_FILTER_EVENT = "doc_event";
	private static final String TEAM_FILTER_SORTING = "team_sorting";
	private static final String TEAM_FILTER_START = "team_start_date";
	private static final String TEAM_FILTER_END = "team_end_date";
	private static final String USER_LOGIN_KEY = "Login";
	private static final String TITLE = "title";
	private static final String GENDER = "gender";
	private static final String FIRSTNAME = "firstname";
	private static final String LASTNAME = "lastname";
	private static final String ADDRESS = "address";
	private static final String ZIP = "zip";
	private static final String CITY = "city";
	private static final String DEPARTMENT = "department";
	private static final String EMAIL = "email";	
	private static final long SEVEN_DAYS_SECONDS = 7 * 24 * 60 * 60; // 604800
	
	private SharedPreferences preferences;
	
	// singleton instance	
	private static Settings settings = null;
	
	private Settings(final Context context) {
		preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Creates the instance on the first call from that call's context and returns the same one
	 * afterwards, so later context arguments are not used.
	 */
	public static Settings getInstance(final Context context) {		
		if(settings == null) {
			settings = new Settings(context);
		}
		
		return settings;
	}
	
	public void saveNewsFilter(final String filter) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(NEWS_FILTER, filter);		
		editor.commit();
	}
	
	public void saveDocSorting(final String sorting) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(DOC_FILTER_SORTING, sorting);		
		editor.commit();
	}
	
	/**
	 * Stored as given; InternalStorage treats these dates as milliseconds and 0 as no bound, the
	 * same for the team dates.
	 */
	public void saveDocStartDate(final long date) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putLong(DOC_FILTER_START, date);		
		editor.commit();
	}
	
	public void saveDocEndDate(final long date) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putLong(DOC_FILTER_END, date);		
		editor.commit();
	}
	
	public void saveDocEvent(final String event) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(DOC_FILTER_EVENT, event);		
		editor.commit();
	}
	
	public void saveTeamSorting(final String sorting) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(TEAM_FILTER_SORTING, sorting);		
		editor.commit();
	}
	
	public void saveTeamStartDate(final long date) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putLong(TEAM_FILTER_START, date);		
		editor.commit();
	}
	
	public void saveTeamEndDate(final long date) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putLong(TEAM_FILTER_END, date);		
		editor.commit();
	}
	
	/**
	 * Null arguments are stored as empty strings, which isLoginDataValid then reports as invalid.
	 */
	public void saveLogin(final String username, final String password) {
		final String user = (username == null) ? "" : username;
		final String pass = (password == null) ? "" : password;
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(USERNAME, user);
		editor.putString(PASSWORD, pass);	
	
		editor.commit();
	}
	
	/**
	 * All nine profile fields are written in one commit, so they are stored together.
	 */
	public void saveUser(final String title, final String gender, final String email, final String firstname,
			final String lastname, final String address, final String zip, final String city, final String department) {
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(TITLE, title);
		editor.putString(GENDER, gender);
		editor.putString(EMAIL, email);
		editor.putString(FIRSTNAME, firstname);
		editor.putString(LASTNAME, lastname);
		editor.putString(ADDRESS, address);
		editor.putString(ZIP, zip);
		editor.putString(CITY, city);
		editor.putString(DEPARTMENT, department);
			
		editor.commit();
	}
	
	/**
	 * True only when both stored username and password are non-empty; the getters default to an
	 * empty string, so with nothing saved this returns false.
	 */
	public boolean isLoginDataValid() {
		final String username = getUsername();
		final String password = getPassword();
		
		if(username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getUsername() {
		return preferences.getString(USERNAME, "");
	}
	
	public String getPassword() {
		return preferences.getString(PASSWORD, "");
	}
	
	/**
	 * Default "-1" when no news filter was saved.
	 */
	public String getNewsFilter() {
		return preferences.getString(NEWS_FILTER, "-1");
	}
	
	/**
	 * Defaults are newest first for sorting and 0 for both dates, which InternalStorage reads as
	 * no date condition.
	 */
	public String getDocSorting() {
		return preferences.getString(DOC_FILTER_SORTING, "sort_date_desc");
	}
	
	public long getDocStartDate() {
		return preferences.getLong(DOC_FILTER_START, 0);
	}
	
	public long getDocEndDate() {
		return preferences.getLong(DOC_FILTER_END, 0);
	}
	
	/**
	 * Default "external" makes getCoursesListForDate add no condition on the external column.
	 */
	public String getDocEvent() {
		return preferences.getString(DOC_FILTER_EVENT, "external");
	}
	
	public String getTeamSorting() {
		return preferences.getString(TEAM_FILTER_SORTING, "sort_date_desc");
	}
	
	public long getTeamStartDate() {
		return preferences.getLong(TEAM_FILTER_START, 0);
	}
	
	public long getTeamEndDate() {
		return preferences.getLong(TEAM_FILTER_END, 0);
	}
}
