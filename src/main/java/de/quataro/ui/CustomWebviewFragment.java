/*
 * Shows HTML templates from the app assets in a WebView and connects the page with native code.
 * onCreateView inflates the subclass layout and reads filename, title and tab group from the
 * activity intent extras. It then configures the WebView and renders the template through jtpl.
 * Links with the "intern" scheme are split into type, name and parameters and passed to
 * executeCustomCommand. mailto, tel, http and https links open in an external activity, and any
 * other link loads in the view. Page scripts reach native code through the object registered as
 * "WebviewInterface", which fills the shared formData table and returns picked dates to the page
 * by a JavaScript call.
 */
package de.quataro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom webview fragment for android application
 */
public abstract class CustomWebviewFragment extends CustomFragment {
	
	/**
	 * Base URL given to loadDataWithBaseURL, so relative links, images and style sheets in the
	 * rendered page resolve inside the assets html folder.
	 */
	protected static final String BASE_URL = "file:///android_asset/html/";

	/**
	 * Prefix for AssetManager.open; it names the same folder as BASE_URL, so a template and its
	 * resources come from one directory.
	 */
	protected static final String RELATIVE_TEMPLATES_PATH = "html/";
		
	/**
	 * Taken from the "Filename" intent extra; stays null when the activity was started without
	 * extras, and then nothing is loaded.
	 */
	protected String htmlFilename;
	protected String htmlTitle;
	protected String tabGroup;
	
	private static final String LOG_TAG = CustomWebviewFragment.class.getName();
	
	/**
	 * Assigned in initContentView, so every method that uses it may only run after onCreateView.
	 */
	protected WebView contentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(getMainLayout(), container, false);
		
		// Set background
		Log.d(LOG_TAG, "Create activity");
		view.setBackgroundColor(Color.WHITE);
		
		// Must run before initContentView, which ends by loading the template named in
		// htmlFilename.
		initIntentVars();
		initContentView(view);
		return view;
	}
	
	/**
	 * Public entry that calls the lifecycle method onResume directly.
	 */
	public void resume() {
		this.onResume();
	}
	
	private void initIntentVars() {
		// Extras come from the hosting activity's intent, so every fragment of that activity reads
		// the same values.
		Bundle params = getSherlockActivity().getIntent().getExtras();
		
		if(params != null) {
			this.htmlFilename = params.getString("Filename");
			this.htmlTitle = params.getString("Title");
			this.tabGroup = params.getString("TabGroup");
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initContentView(View view) {
		// getWebview supplies the id of the WebView inside the layout returned by getMainLayout.
		this.contentView = (WebView)view.findViewById(getWebview());
		this.contentView.requestFocus(View.FOCUS_DOWN);
		// Gives the WebView focus on touch down or up so page form fields can receive keyboard
		// input; returning false leaves scrolling and clicks to the WebView.
		this.contentView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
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

		// Enable java scripts
		this.contentView.getSettings().setJavaScriptEnabled(true);
		
		// Caching configuration
		this.contentView.getSettings().setAppCacheEnabled(false);
		this.contentView.getSettings().setDatabaseEnabled(true);
		
		// Disable geolocation
		this.contentView.getSettings().setGeolocationEnabled(false);
		
		// Enable dom storage
		this.contentView.getSettings().setDomStorageEnabled(true);
		
		// Disable opening new windows from javascript
		this.contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		
		this.contentView.setFocusableInTouchMode(true);
		this.contentView.setHapticFeedbackEnabled(true);
		
		// Native java interface
		this.contentView.addJavascriptInterface(getJavaScriptInterface(), "WebviewInterface");
		
		// Custom client
		ContentViewClient contentViewClient = new ContentViewClient();
		// Without the fragment reference the client would still log intern commands but drop them.
		contentViewClient.setFragment(this);		
		this.contentView.setWebViewClient(contentViewClient);
		
		this.contentView.setWebChromeClient(new WebChromeClient());
		
		this.contentView.setBackgroundColor(Color.WHITE);
		this.contentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Created before the first load, so a page can submit form data at once; each new view
		// starts with an empty table.
		this.formData = new Hashtable<String, String>();
		
		// Runs last, after the client and the script interface are set, so the first page already
		// has its links and calls handled.
		loadContent();
	}
	
	protected void loadContent() {
		loadContent(this.htmlFilename);
	}
	
	/**
	 * Subclasses can call this with another file name to show a different template in the same
	 * view; a null or empty name leaves the view unchanged.
	 */
	protected void loadContent(String filename) {
		if(filename != null && !filename.equals("")) {
			// Get html template content string
			Log.d(LOG_TAG, "Read template file: " + htmlFilename);
			// For example "start.html" becomes the asset path "html/start.html".
			String relativeFilename = RELATIVE_TEMPLATES_PATH + filename;
			// Returns "" on a read error, so a page is still generated from empty content.
			String content = readTemplateFile(getSherlockActivity(), relativeFilename);
			
			// Only a JSONException, which an overriding generatePage may throw, shows the alert;
			// other errors are only logged and the view keeps its previous content.
			try {
				// Generate a html page with the content provided
				this.contentView.loadDataWithBaseURL(BASE_URL, generatePage(content), "text/html", "UTF-8", null);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "JSONException while generating page: " + e.getMessage());
				showAlert(getSherlockActivity(), "Fehler!", "Fehler bei der Verarbeitung der Daten!");
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG,"IllegalArgumentException while generating page: " + e.getMessage());
			} catch (Exception e) {
				Log.e(LOG_TAG, "Unknown exception while generating page: " + e.getMessage());
			}
		}
	}
	
	protected void loadURL(String url) {
		this.contentView.loadUrl(url);
	}
	
	//
	// Methods which can be overwritten
	//
	
	abstract protected int getMainLayout();
	
	abstract protected int getWebview();
	
	/**
	 * Subclasses may return their own object; whatever is returned is registered under the name
	 * "WebviewInterface".
	 */
	protected Object getJavaScriptInterface() {
		return new JavaScriptInterface(getSherlockActivity());
	}
	
	/**
	 * Keyed by the names from getFormFields; written by JavaScriptInterface.formData and read by
	 * getFieldValue.
	 */
	protected Hashtable<String, String> formData;
	
	/**
	 * Returning null makes formData ignore any submitted JSON.
	 */
	protected String[] getFormFields() {
		return null;
	}
	
	/**
	 * Returns "" for fields never submitted, so callers need no null check.
	 */
	protected String getFieldValue(String name)  {
		String value = formData.get(name);
		Log.d(LOG_TAG, "Getting field (" + name + "): " + value);
		return value != null ? value : "";
	}
	
	/**
	 * Default only logs; subclasses override it to act on intern links. parameters is null for
	 * fewer than three segments, otherwise the full split array with type and name at indices 0
	 * and 1.
	 */
	public void executeCustomCommand(String commandType, String commandName, String[] parameters) {
		Log.d(LOG_TAG, "Execute command: " + commandName + " (type: " + commandType + ")");
	}
	
	/**
	 * Generates html page using jtpl template engine
	 * 
	 * @param 	content
	 * @return	String
	 * 
	 */
	protected String generatePage(String content) throws JSONException, IllegalArgumentException {
		Log.d(LOG_TAG, "Rendering template");
		Template tpl = new Template(content);
		// Renders the template block named "page"; out() then returns the rendered text.
		tpl.parse("page");
		return tpl.out();
	}
	
	///
	// Helper methods
	///
	
	/**
	 * Reads a html file and returns its content
	 * 
	 * @param		context
	 * @param		file
	 * @return		String
	 * 
	 */
	public static String readTemplateFile(Context context, String file) {
		Log.d(LOG_TAG, "Trying to read template file: " + file);
		
		try {
			AssetManager man = context.getAssets();
			// The path is relative to the assets root, for example "html/start.html".
			InputStream fis = man.open(file);
			InputStreamReader isr = new InputStreamReader(fis);
			// Read until the end, as one read may give fewer chars than the file has bytes.
			StringBuilder s = new StringBuilder();
			char[] inputBuffer = new char[1024];
			for(int read; (read = isr.read(inputBuffer)) != -1; ) {
				s.append(inputBuffer, 0, read);
			}
			isr.close();
			fis.close();
			
			return s.toString();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "FileNoteFound Exception while reading template file: " + e.getMessage());
		} catch(IOException e) {
			Log.e(LOG_TAG, "IOException while reading template file: " + e.getMessage());
		}
		
		// Reached only after an exception; returns "" instead of null so callers can use the
		// result directly.
		Log.w(LOG_TAG, "Template content is empty");
		return "";
	}
	
	protected void showAlert(Context context, String title, String message) {
		Log.d(LOG_TAG, "Show alert dialog");
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		// Not cancelable, so only the OK button closes the dialog.
		alertBuilder.setCancelable(false);
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}
	
	///
	// Inner classes
	///
	
	private class ContentViewClient extends WebViewClient {
		private CustomWebviewFragment fragment;
		
		/**
		 * Returning true stops the WebView from loading the URL itself. For "intern:nav/open/3"
		 * the parts are type "nav", name "open" and parameters ["nav", "open", "3"].
		 */
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			Log.d(ContentViewClient.class.getName(), "Should override url: " + url);
			
			// Get url protocol
			String protocol = extractProtocolFromUrl(url);
			
			boolean overrideUrl = true;
			
			if(protocol.equals("intern")) { 
				String command = extractCommandFromUrl(url);
				String commandType = extractCommandTypeFromUrl(url);
				String commandName = extractCommandNameFromUrl(url);
				String[] parameters = extractCommandParametersFromUrl(url);
				
				Log.d(ContentViewClient.class.getName(), "Forward command: " + command);
				
				if(fragment != null)
					fragment.executeCustomCommand(commandType, commandName, parameters);
			} else if(protocol.equals("mailto") || protocol.equals("tel") || protocol.equals("http") || protocol.equals("https")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    // Calls the outer fragment's startActivity, so the link leaves the app's WebView.
			    startActivity(intent);
			} else {
				// Other schemes, such as file, load inside the WebView.
				overrideUrl = false;
			}
			
			return overrideUrl;
		}
		
		public void setFragment(CustomWebviewFragment fragment) {
			this.fragment = fragment;
		}
		
		/**
		 * Everytime a new resource is requested / loaded. Resources are page content, visible javascript, images, style sheets, styling, ...
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d(ContentViewClient.class.getName(), "Start loading resource:" + url);
		}
		
		/**
		 * Everytime a new web page is started to load or last load page could not be stopped.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(ContentViewClient.class.getName(), "Page has started loading:" + url);
		}
		
		/**
		 * Everytime a web page has successfully loaded. At this point, all page content should appear.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(ContentViewClient.class.getName(), "Page has finished loading:" + url);
		}
		
		/**
		 * The protocol is the text before the first colon; a URL without a colon yields the whole
		 * URL.
		 */
		private String extractProtocolFromUrl(String url) {
			String protocol = "";
			String[] components = url.split(":");
			
			if(components[0] != null) {
				Log.d(ContentViewClient.class.getName(), "Extracted protocol: " + components[0]);
				protocol = components[0];
			}
			
			return protocol;
		}
		
		/**
		 * Uses only the text between the first and second colon, with every "?" removed.
		 * "intern:?a/b:c" gives "a/b".
		 */
		private String extractCommandFromUrl(String url) {
			String command = "";
			String[] components = url.split(":");
			
			if(components[1] != null) {
				String cleanedCommand = components[1].replace("?", "");
				command = cleanedCommand.trim();
			}
			
			return command;
		}
		
		private String extractCommandTypeFromUrl(String url) {
			String commandType = "";
			
			// Split into command type and command
			String[] components = extractCommandFromUrl(url).split("/");
			
			if(components.length > 0 && components[0] != null) {
				Log.d(ContentViewClient.class.getName(), "Extracted command type: " + components[0]);
				commandType = components[0].trim();
			}
			
			return commandType;
		}
		
		private String extractCommandNameFromUrl(String url) {
			String commandName = "";
			String[] components = extractCommandFromUrl(url).split("/");
			
			if(components.length > 1 && components[1] != null) {
				Log.d(ContentViewClient.class.getName(), "Extracted command name: " + components[1]);
				commandName = components[1].trim();
			}
			
			return commandName;
		}
		
		/**
		 * Parameters exist only with three or more segments, and the array still holds type and
		 * name at its start.
		 */
		private String[] extractCommandParametersFromUrl(String url) {
			String[] parameters = null;
			
			String[] components = extractCommandFromUrl(url).split("/");
			
			if(components != null && components.length > 2) {
				Log.d(ContentViewClient.class.getName(), "Extracted command parameters count: " + components.length);
				parameters = components;
			}
			
			return parameters;
		}
		
		/**
		 * Returns the text after the first colon up to the next colon, untrimmed.
		 */
		private String extractFilenameFromUrl(String url) {
			String filename = "";
			String[] components = url.split(":");
			
			if(components[1] != null) {
				Log.d(ContentViewClient.class.getName(), "Extracted filename: " + components[1]);
				filename = components[1];
			}
			
			return filename;
		}
	}
	
	/**
	 * Methods the page calls through "WebviewInterface"; mContext is the activity the date dialog
	 * is built on.
	 */
	protected class JavaScriptInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    JavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    /**
	     * Expects a JSON object string. A listed field missing from the object throws
	     * JSONException and ends the loop, so earlier fields are stored and later ones keep their
	     * old values: with fields name and mail and JSON {"name":"A"}, only name is updated.
	     */
	    public void formData(String jsonString) {
	    	Log.d(ContentViewClient.class.getName(), "Parsing object from javascript");
	    	
	    	String[] formFields = getFormFields();
	    	
	    	if(formFields != null) {
	    		Log.d(ContentViewClient.class.getName(), "Get fields values: " + Integer.toString(formFields.length));
	    		try {
		    		JSONObject jsonObject = new JSONObject(jsonString);
		    		for(int i = 0; i < formFields.length; i++) {
		    			String fieldName = formFields[i];
		    			formData.put(fieldName, jsonObject.getString(fieldName));
		    			Log.d(ContentViewClient.class.getName(), "Field (" + fieldName + "): " + jsonObject.getString(fieldName));
		    		}
	    		} catch(JSONException e) {
	    			Log.e(ContentViewClient.class.getName(), "Error fetching fields from html form: " + e.getMessage());
	    		}
	    	} else {
	    		Log.d(ContentViewClient.class.getName(), "No form fields given");
	    	}
	    }
	    
	    public void openDatePickerDialog(final String tag) {
	    	final Calendar cal = new GregorianCalendar();
	    	// The dialog opens on today's date. The bridge calls this off the UI thread, where no
	    	// dialog can be made.
	    	getSherlockActivity().runOnUiThread(new Runnable() {
	    		public void run() {
			    	DatePickerDialog dp = new DatePickerDialog(mContext,
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									// monthOfYear is zero-based, as GregorianCalendar expects.
									Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
									// Formats with German month abbreviations as month, day and
									// year.
									String strDate = new SimpleDateFormat("MMM d, yyyy", Locale.GERMAN).format(date);
									// The tag passed in by the page is sent back so it can tell
									// which field the date belongs to.
									loadDate(tag, strDate);
								}
							}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			    	dp.show();
	    		}
	    	});
	    }
	}
	
	protected void loadDate(final String tag, final String date) {
		// Runs on the UI thread because the WebView may only be used there, and this is reached
		// from dialog and bridge callbacks.
		getSherlockActivity().runOnUiThread(new Runnable() {
			public void run() {
	    		// Calls the page function callFromActivity_RetDate with tag and date as quoted
	    		// string arguments.
	    		contentView.loadUrl("javascript:callFromActivity_RetDate(\"" + tag + "\", \"" + date + "\")");
			}
	    });
	}
}
