package de.quataro.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import de.quataro.amedes.ActivityMain;
import de.quataro.amedes.R;
import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.Settings;
import de.quataro.amedes.data.model.NewsCategoryItem;
import de.quataro.ui.CustomWebviewFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterView extends LinearLayout{
	
	private static String LOG_TAG = "de.quataro.amedes.FilterView";
	


	/**
	 * This is static, so every FilterView shares the listener that was set last. It must be set
	 * before any filter command or date pick arrives.
	 */
	private static FilterViewInterface  filterInterface;

	private Context context;
	
	public static void setFilterViewInterface(FilterViewInterface fvi) {
		filterInterface = fvi;
	}

	/**
	 * Webview that the class should display
	 */
	public WebView webView;
	
	public Hashtable<String, List<?>> data;
	
	/**
	 * Filename of the HTML template inside the asset html folder
	 */
	protected String htmlFilename;

	/**
	 * Title that should be shown on the screen
	 */
	protected String htmlTitle;
	
	/**
	 * Identifier of the tab group this one belongs to
	 */
	protected String tabGroup;

	public FilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(this.getClass().getName(), "FilterView Constructor");
		this.context = context;
		this.initWebView();
		this.addWebView();
	
		
	}
	
	public void removeWebView(){
		this.removeView(webView);
	}
	
	public void addWebView(){
		this.addView(webView);
	}
	
	public void show(){
		setVisibility(View.VISIBLE);
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.filter_in_ani));
		isDisplayed(true);
	}
	
	public void hide(){
		// Visibility changes before the animation starts. The flag is updated whether or not the
		// view was shown.
		setVisibility(View.GONE);
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.filter_out_ani));
		isDisplayed(false);
	}
	
	/**
	 * This static flag is shared across instances and reflects only the latest show or hide call.
	 */
	public static boolean isDisplayed = false;
	public static void isDisplayed(boolean status){
		isDisplayed = status;
	}

	/**
	 * Create the basic webview
	 */
	public void initWebView() {
		webView = new WebView(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(params);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN falls through to ACTION_UP, so the WebView takes focus on
                    // either. Returning false leaves the event to the WebView's own handling.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        
        
        //Make settings

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);        
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setFocusableInTouchMode(true);
        webView.setHapticFeedbackEnabled(true);
        // Page scripts reach the methods of JavaScriptInterface through the name
        // "WebviewInterface".
        webView.addJavascriptInterface(getJavaScriptInterface(), "WebviewInterface"); //create an interface to JavaScript (for advanced commands)
        ContentViewClient contentViewClient = new ContentViewClient();
        contentViewClient.setFilterView(this);
        webView.setWebViewClient(contentViewClient);   //create a client to handle URL commands
        
        webView.setWebChromeClient(new WebChromeClient()); //create a client to display console output
        //Show page in white color:
  		webView.setBackgroundColor(0xFFFFFFFF);
  		
  		// Show scrollbar as overlay at the edge of the view:
  		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // formData must exist before the page can call formData() through the JavaScript
        // interface.
        formData = new Hashtable<String, String>();
 
        // During construction htmlFilename is still unset, because subclass field initializers run
        // after this constructor, so this call loads nothing. Content appears only after a later
        // loadContent call.
        loadContent();
	}
	
	protected void loadDate(final String tag, final String date, final String date_str) {
		((Activity) context).runOnUiThread(new Runnable() {
		     public void run() {
		    	 // The three values are placed inside double-quoted JavaScript string literals as
		    	 // they are. They must not contain a double quote or a backslash.
		    	 webView.loadUrl("javascript:callFromActivity_RetDate(" + "\""+tag+"\"" + ", "+ "\""+date+ "\"" + ", "+ "\""+date_str+"\"" +")");
		     }
		});

	}
	
	/**
	 * Reload content using default filename
	 */
	public void loadContent(){
		loadContent(htmlFilename);
	}

	/**
	 * (Re-)load the content of the filter html and display it.
	 */
	public void loadContent(String filename){
		// A null or empty filename leaves the current page untouched.
		if (filename != null)
		{
			if (!filename.equals(""))
			{
				Log.d(LOG_TAG, "Read template file: " + htmlFilename);
				String templatePath = RELATIVE_TEMPLATES_PATH + filename;
				String content = CustomWebviewFragment.readTemplateFile(this.getContext(), templatePath);

				try
				{
					// Relative links in the template resolve against the assets html folder.
					webView.loadDataWithBaseURL(BASE_URL, generatePage(content), "text/html", "utf-8", null);
				} catch (JSONException e)
				{
					Log.e(LOG_TAG, "JSONException while generating page: " + e.getMessage());
					showAlert(this.getContext(), "Fehler!", "Fehler bei der Verarbeitung der Daten!");
				} catch (IllegalArgumentException e)
				{
					Log.e(LOG_TAG, "IllegalArgumentException while generating page: " + e.getMessage());
				} catch (Exception e)
				{
					Log.e(LOG_TAG, "Unknown exception while generating page: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Handles "intern:" urls as commands for this view, other urls are loaded by the webview.
	 */
	private class ContentViewClient extends WebViewClient{
		
		private FilterView filterView;
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView webview, String url){

			Log.d(LOG_TAG, "Should override url: " + url);		
			boolean status = false;		
			// Only "intern:" URLs are treated as commands and consumed by returning true, even
			// when no FilterView is attached. Any other URL returns false and loads normally. For
			// example, "intern:docSorting/amedes/sort_date_asc" gives type "docSorting", name
			// "amedes" and parameters {"docSorting","amedes","sort_date_asc"}.
			if(extractProtocolFromUrl(url).equals("intern"))      
			{
				String command = extractCommandFromUrl(url);
				String commandType = extractCommandTypeFromUrl(url);
				String commandName = extractCommandNameFromUrl(url);
				String[] parameters = extractCommandParametersFromUrl(url);
				Log.d(LOG_TAG, "Forward command: " + command);
				// With no FilterView attached, the command is dropped.
				if (this.filterView != null)
				{
					this.filterView.executeCustomCommand(commandType, commandName, parameters);
				}
				status = true;
			}
	    
	    	return status;
	    }
	    
	    public void setFilterView(FilterView filterView){
	    	this.filterView = filterView;
	    }
	    
	    /**
	     * Log messages, to track loading of html files.
	     */
	    @Override
	    public void onLoadResource(WebView view, String url) {
			Log.d(LOG_TAG, "Start loading resource:" + url);    
		}

	    /**
	     * Track loading of html files through logs.
	     */
	    @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(LOG_TAG, "Page has started loading:" + url);    
		}
		
	    /**
	     * Track loading of html files through logs.
	     */
	    @Override
		public void onPageFinished(WebView view, String url) {
			Log.d(LOG_TAG, "Page has finished loading:" + url);    
		}

	    /**
	     * Returns the protocol specified in a url (most common http)
	     * @param url the url should be properly encoded
	     * @return string containing the protocol, or an empty string if protocol can't be extracted
	     */
	    private String extractProtocolFromUrl(String url)  
		    {  
			    String result = "";
			    // A URL without a colon yields the whole URL as its "protocol". split never
			    // returns a null element.
			    String[] components = url.split(":");
			    
			    if (components[0] != null)
			    {		    
			    	Log.d(LOG_TAG, "Extracted protocol: " + components[0]);		    	
			    	result = components[0];
			    }
			    
			    return result;
		    }
	    
	    /**
	     * extracts command encoded in an intern url. Expected format is "intern:" followed by a command
	     * This can be used to implement certain features of html pages, e.g. onClick operations 
	     * @param url
	     * @return returns a string containing the command, or an empty string
	     */
	    private String extractCommandFromUrl(String url)  
	    {  
		    String result = "";
		    // Only the text between the first and second colon is kept, with every "?" removed.
		    // For example, "intern:filter/5?" gives "filter/5".
		    String[] components = url.split(":");

		    if (components[1] != null)
		    {	
		    	String command = components[1].replace("?", "");
		    	result = command.trim();
	    	}

		    return result;
	   }

	    /**
	     * Extracts the first element of the command.
	     * The command is "extracted", that is its preceding protocol is removed as well as question marks
	     * Expected command structure is 
	     * <command>/[params*]
	     * where params are optional and separated by "/".
	     * @param url The whole url of the page
	     * @return empty string or String containing the command type
	     */
	    private String extractCommandTypeFromUrl(String url)  
	    {  
		    
		    String command = extractCommandFromUrl(url);
		    
		    String result = "";
		    String[] components = command.split("/");
		    
		    if ((components.length > 0) && (components[0] != null))
		    {		    
		    	Log.d(LOG_TAG, "Extracted command type: " + components[0]);		    	
		    	result = components[0].trim();
		    }
		    
		    return result;
	    }

	    /**
	     * Extracts the second element of the command.
	     * The command is "extracted", that is its preceding protocol is removed as well as question marks
	     * Expected command structure is 
	     * <command>/[params*]
	     * where params are optional and separated by "/".
	     * @param url The whole url of the page
	     * @return empty string or String containing the command name
	     */
	    private String extractCommandNameFromUrl(String url)  
	    {  
		    
		    String command = extractCommandFromUrl(url);
		    
		    String result = "";
		    String[] components = command.split("/");
		    
		    if ((components.length > 1) && (components[1] != null))
		    {		    
		    	Log.d(LOG_TAG, "Extracted command name: " + components[1]);		    	
		    	result = components[1].trim();
		    }
		    
		    return result;
	    }
	    
	    /**
	     * Extracts the parameters of the command.
	     * The command is "extracted", that is its preceding protocol is removed as well as question marks
	     * Expected command structure is 
	     * <command>/[params*]
	     * where params are optional and separated by "/". The result will be null if there are no parameters.
	     * @param url The whole url of the page
	     * @return null or String array containing all elements of the command
	     */
	    private String[] extractCommandParametersFromUrl(String url)  
	    {  
		    
		    String command = extractCommandFromUrl(url);
		    
		    String[] result = null;
		    // The result is null unless the command has at least three "/"-separated parts. The
		    // returned array still includes the type and name.
		    String[] components = command.split("/");
		    
		    if ((components != null) && (components.length > 2))
		    {		
		    	Log.d(LOG_TAG, "Extracted command parameters count: " + components.length);		    		    	
		    	result = components;
		    }
		    
		    return result;
	    }

	    private String extractFilenameFromUrl(String url)  
	    {  
		    
		    String result = "";
		    String[] components = url.split(":");
		    
		    if (components[1] != null)
		    {		    
		    	Log.d(LOG_TAG, "Extracted filename: " + components[1]);		    	
		    	result = components[1];
		    }
		    
		    return result;
	    }			    
	  }   
	
	protected Object getJavaScriptInterface() {
		return new JavaScriptInterface(this.getContext());
	}
	
	/**
	 * Retrieves the fields from the data passed via webview 
	 * @return
	 */
	protected String[] getFormFields(){
		return null;
	}
	
	protected class JavaScriptInterface {
	    Context mContext;

	    JavaScriptInterface(Context context) {
	        mContext = context;
	        
	    }
	    
	    public String m_szTagId;
	    /**
	     * Direct call from JavaScript to retrieve form data
	     * @param json
	     */
	    
	    public void formData(String json){
			Log.d(ContentViewClient.class.getName(), "Parsing object from javascript");    			
			String[] formFields = getFormFields();
			
			if (formFields != null)
			{
				Log.d(ContentViewClient.class.getName(), "Get fields values: " + Integer.toString(formFields.length));
				
				try {
					JSONObject  jsonObject = new JSONObject(json);				
					
					 for (int i = 0; i < formFields.length; i++)
					 {
						 String fieldName = formFields[i];					 
						 // Every listed key must be present in the JSON. A missing key throws and
						 // ends the loop, and fields stored before it are kept.
						 formData.put(fieldName, jsonObject.getString(fieldName));
						 Log.d(ContentViewClient.class.getName(), "Field (" + fieldName + "): " + jsonObject.getString(fieldName));
					 }
				} catch (JSONException e)
				{
					Log.e(ContentViewClient.class.getName(), "Error fetching fields from html form: " + e.getMessage());    			
				}
			}else{
    			Log.d(ContentViewClient.class.getName(), "No form fields given");    	
			}

		}
	    
	    /**
	     * Direct call from JavaScript to open date picker dialogue
	     * @param szTagId id of the html element that receives the date
	     * @param szDateStr preselected date, falls back to today if missing or invalid
	     */
	    
		public void openDatePickerDialog(String szTagId, String szDateStr) {
			 // The tag is kept on the instance because the listener reads it later. Opening a
			 // second dialog overwrites it.
			 m_szTagId = szTagId;
			int select_year = 0, select_month = 0, select_day = 0;
			  if (szDateStr != null && !szDateStr.isEmpty()){
			    	try {
			    		// This is the same pattern and locale that generatePage and onDateSet
			    		// write, so a date shown in the page parses back here. If parsing fails,
			    		// the fields stay 0.
			    		Date date = new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN).parse(szDateStr);
			    		Calendar cal = new GregorianCalendar();
			    		cal.setTime(date);
			    		select_year = cal.get(Calendar.YEAR);
			    		select_month = cal.get(Calendar.MONTH);
			    		select_day = cal.get(Calendar.DAY_OF_MONTH);
			    	} catch (NumberFormatException e) {
			    		Log.w(LOG_TAG,"Wrong integer");
			    	} catch (ParseException e){
			    		Log.w(LOG_TAG,"could not parse date");
			    	}
			    }
	    	Log.d(LOG_TAG, "YYYY/MM/DD: " + select_year + "/" +  select_month + "/" + select_day);
	    	// A year or day of 0 means nothing was parsed, so the dialog falls back to today.
	    	// Calendar months are zero-based, which is why month 0 stays valid.
	    	if (select_year <= 0 || select_day <= 0 || select_month < 0){
	    		Date date = new Date();
	    		// getYear counts from 1900, and getMonth is zero-based like the DatePickerDialog
	    		// month.
	    		select_year = date.getYear() + 1900;
	    		select_month = date.getMonth();
	    		select_day = date.getDate();
	    	}	    	
	    	Log.d(LOG_TAG, "YYYY/MM/DD: " + select_year + "/" +  select_month + "/" + select_day);
	    	// The bridge calls this off the UI thread, where no dialog can be made.
	    	final int shownYear = select_year, shownMonth = select_month, shownDay = select_day;
	    	((Activity) mContext).runOnUiThread(new Runnable() {
	    		public void run() {
			    	DatePickerDialog dp = new DatePickerDialog(mContext,
			                new DatePickerDialog.OnDateSetListener() {

			                    @Override
			                    public void onDateSet(DatePicker view, int year, 
			                            int monthOfYear, int dayOfMonth) {
			                    	Date date =  new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
			                    	SimpleDateFormat sdfNow = new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN);
			                    	String szDate = sdfNow.format(date);	                    	
			                    	loadDate(m_szTagId, szDate, szDate);
			                    	Log.d(LOG_TAG, "tag: " + m_szTagId);
			                    	// Passes the local midnight of the picked day in milliseconds.
			                    	// filterInterface must be set by then.
			                    	filterInterface.doctorChange(m_szTagId, date.getTime());
			                    }
			                }, shownYear, shownMonth, shownDay );
			        dp.show();
	    		}
	    	});

		}
	}

	protected String generatePage(String contents) throws JSONException, IllegalArgumentException {
		Log.d(CustomWebviewFragment.class.getName(), "Rendering template");
   		Template tpl = new Template(contents);
   		// Assign News Category List
   		if (ActivityMain.visibleFragment==R.id.menu_item_news){

			List<NewsCategoryItem> cat = InternalStorage.getNewsCategoryList(); 

			Log.d(LOG_TAG, "News category size: " + cat.size());
			String filter = Settings.getInstance(context).getNewsFilter();
			Log.d(LOG_TAG, "Filter: " + filter);
				if (filter.equals("-1")){
					tpl.assign("selected", "selected=\"selected\"");
				} else {
					tpl.assign("selected", "");
				}
				tpl.assign("name", "alle");
				tpl.assign("uid", "-1");
				// Each parse of "page.categories" appends one option row with the values assigned
				// at that moment. The first row is the "alle" entry with uid -1, which is selected
				// when the saved filter is "-1".
				tpl.parse("page.categories");

			for(int i=0;i < cat.size();i++){
				// The saved filter is a string, so it is compared with the uid's decimal text.
				if(filter.equals(cat.get(i).uid+"")){
					Log.d(LOG_TAG, "Item uid: " + cat.get(i).uid);	
					tpl.assign("selected", "selected=\"selected\"");
				} else {
					tpl.assign("selected", "");
				}
				tpl.assign("name", cat.get(i).name);
				tpl.assign("uid", Integer.toString(cat.get(i).uid));
				tpl.parse("page.categories");
			}
   		}	
   		
   		// Assign saved docevent
   		if(ActivityMain.visibleFragment==R.id.menu_item_education_doctor){
   		String event = Settings.getInstance(context).getDocEvent();
   		if (event.equals("external")){
			tpl.assign("selected", "selected=\"selected\"");
		} 
   		if (event.equals("amedes")){
			tpl.assign("selected_amedes", "selected=\"selected\"");
		} 
   			tpl.parse("page.education_type_doc");
   			// Assign from date
   			long timestamp = Settings.getInstance(context).getDocStartDate();
   				// A timestamp of 0 means no date is saved, and the field is left empty.
   				if (timestamp!=0L){
   					tpl.assign("from_date", new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN).format(new Date(timestamp)));
   				}else{
   					tpl.assign("from_date", "");
   				}
   				
   				// Assign until date
   				timestamp = Settings.getInstance(context).getDocEndDate();
   				if (timestamp!=0L){
   					tpl.assign("until_date", new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN).format(new Date(timestamp)));
   				}else{
   					tpl.assign("until_date", "");
   				}
   			
   		}	
   		
   		
   		if(ActivityMain.visibleFragment==R.id.menu_item_education_team){
   			// Assign from date
   			long timestamp = Settings.getInstance(context).getTeamStartDate();
   				if (timestamp!=0L){
   					tpl.assign("from_date", new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN).format(new Date(timestamp)));
   				}else{
   					tpl.assign("from_date", "");
   				}
   				
   				// Assign until date
   				timestamp = Settings.getInstance(context).getTeamEndDate();
   				if (timestamp!=0L){
   					tpl.assign("until_date", new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN).format(new Date(timestamp)));
   				}else{
   					tpl.assign("until_date", "");
   				}
   			
   		}		

		// The outer block is parsed last, after all nested blocks have been filled. At most one of
		// the fragment branches above runs, depending on visibleFragment.
		tpl.parse("page");
		//Create Output of the Page
		return tpl.out();
	}


	// Predefined base url
	protected static final String BASE_URL = "file:///android_asset/html/";
	/**
	 * AssetManager paths are relative to the assets root, without the android_asset prefix used in
	 * BASE_URL.
	 */
	protected static final String RELATIVE_TEMPLATES_PATH = "html/";
	
	protected Hashtable<String, String> formData;

	/**
	 * Displays alert box with a message at the center of the screen
	 * @param context context used to build the dialog
	 * @param title title to be shown
	 * @param message message to be shown
	 */
	protected void showAlert(Context context, String title, String message){
		Log.d(LOG_TAG, "Show alert dialog");
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		// The alert can be closed only with the OK button.
		alertBuilder.setCancelable(false);
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = alertBuilder.create();		
		alert.show();
	}
	
	public void executeCustomCommand(String commandType, String commandName, String [] parameters)
	{
		Log.d(LOG_TAG, "Execute command: " + commandName + " (type: " + commandType + ")");

		// A single call can match several of these checks independently.
		if (commandType.equals("close")) {
			this.hide();
		}
		
		if (commandType.equals("filter")) {
			filterInterface.selectionChange(commandName);
			// The filter is stored so that generatePage marks it as selected the next time.
			Settings.getInstance(context).saveNewsFilter(commandName);// preserve selected filter
		}
		// parameters holds the whole split command, so index 0 is the type, index 1 equals
		// commandName (the event type) and index 2 is the sorting key. An unknown value is not
		// saved, but doctorChange still fires. One sorting key is stored for both doctor and team
		// lists.
		if (commandType.equals("docSortingHide") || commandType.equals("docSorting")) {
			if(parameters[1]!=null && (parameters[1].equals("amedes") || parameters[1].equals("external"))){
				Settings.getInstance(context).saveDocEvent(parameters[1]);// save event type
			}
			if(parameters[2]!=null && (parameters[2].equals("sort_date_desc") || parameters[2].equals("sort_date_asc") || parameters[2].equals("sort_title_asc"))
					){
				Settings.getInstance(context).saveDocSorting(parameters[2]);// save event sorting
				Settings.getInstance(context).saveTeamSorting(parameters[2]);// save event sorting
			}	
			filterInterface.doctorChange("default", 0L);
			if (commandType.equals("docSortingHide")) {
				this.hide();
			}
		}
	}
	
	public interface FilterViewInterface {
		public void selectionChange(String newsFilterUid);
		public void doctorChange(String tag, long timestamp);
	}
	
}
