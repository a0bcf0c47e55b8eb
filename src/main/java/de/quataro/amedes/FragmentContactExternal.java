/*
 * Shows the locally stored external contacts as a list of inflated rows and lets the user fetch
 * contacts for a five-digit postal code. onCreateView stores the inflater and container, fills the
 * list through setContacts, then attaches listeners and prefills the search field with the first
 * contact's forZip. Both the search button and the keyboard's GO or DONE action go through search,
 * which checks the text length before calling updateUserRequest. updateUserRequest starts
 * UpdateService only when a connection exists, and on success it rebuilds the rows with
 * setContacts. Tapping a row offers writing an email to the contact or dialling their phone
 * number.
 */
package de.quataro.amedes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quataro.amedes.data.Common;
import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.model.ContactItem;
import de.quataro.amedes.net.Connectivity;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomFragment;

import java.util.List;

public class FragmentContactExternal extends CustomFragment {
	
	private static final String LOG_TAG = "FragmentContactExternal";
	private static final String HTML_FILENAME = "contact_external_work.html";
	
	private EditText search;
	private ImageView searchBtn;
	private LinearLayout contactsMain;
	/**
	 * Holds the list that setContacts last read from InternalStorage; onCreateView reads its first
	 * entry for the zip prefill, so setContacts must run before that.
	 */
	private List<ContactItem> conItems;
	/**
	 * Used for the zip warning and the row action dialog, while updateUserRequest uses the
	 * separate dialogs field for progress and connection messages.
	 */
	private CustomDialogs dialog;
	/**
	 * Kept from onCreateView so setContacts can still inflate rows when the update listener calls
	 * it later.
	 */
	private LayoutInflater inflater;
	private ViewGroup container;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		this.inflater = inflater;
		
		View view = inflater.inflate(R.layout.ext_contact_main, container, false);
		
		contactsMain = (LinearLayout)view.findViewById(R.id.ext_contact_main);
		search = (EditText)view.findViewById(R.id.ext_search);
		searchBtn = (ImageView)view.findViewById(R.id.search_btn);
		dialog = new CustomDialogs(getSherlockActivity());
		
		// Runs after inflater and container are stored, which it needs, and fills conItems before
		// the prefill below reads it.
		setContacts();
		
		initListeners();
		
		// Zip optional vorbelegen
		if (conItems != null && conItems.size() > 0) {
			search.setText(conItems.get(0).forZip);
		}
		
		return view;
	}
	
	private void initListeners() {
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideKeyboardFromWindow(getSherlockActivity(), search);
				search();
			}			
		});
		
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {						
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
			    	case EditorInfo.IME_ACTION_GO:
			    	case EditorInfo.IME_ACTION_DONE:
			    		search();
			    		break;
			    }
				// Returning false leaves the event unconsumed; action ids other than GO and DONE
				// start no search.
				return false;
			}
		});
	}
	
	private void search() {
		// Prüfen ob search eine fünfstellige PLZ enthält
		// Wenn ja, dann Request zum Server senden
		if (search.getText().length() == 5) {
			updateUserRequest(search.getText().toString());
		}
		else {
			dialog.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.zip));
		}
	}
	
	private void setContacts() {
		
		// Clears the old rows first so that a reload after an update replaces the list rather than
		// appending to it.
		contactsMain.removeAllViewsInLayout();
		
		conItems = InternalStorage.getContactsList();
		
		if (conItems != null && conItems.size() > 0) {			
			for (int i = 0; i < conItems.size(); i++) {
				
				// Declared final so that the click listener below keeps this row's own item.
				final ContactItem item = conItems.get(i);
								
				View single = inflater.inflate(R.layout.ext_contact_item, container, false);
				
				single.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dialog indices map 0 to email and 1 to call; index 2, abort, matches no
						// case in the switch and does nothing.
						String[] items = {getResources().getString(R.string.email_send), getResources().getString(R.string.call), getResources().getString(R.string.abort)};
						
						dialog.showSelectDialog("", items, new CustomDialogs.CustomDialogsClickListener() {								
							@Override
							public void onClick(int click) {
								Log.d(LOG_TAG, "click: " + click);
									
							    switch (click) {
							    	case 0: {
							    		Log.d(LOG_TAG, "email: " + item.email);
								        Intent emailIntent = new Intent(Intent.ACTION_SENDTO); 
								        // trim removes surrounding whitespace from the stored
								        // address before it goes into the mailto URI.
								        emailIntent.setData(Uri.parse("mailto:" + item.email.trim()));
								         
								        startActivity(Intent.createChooser(emailIntent, null));
							    		break;
							    	}
							    	case 1: {
							    		// ACTION_DIAL opens the dialer with the number filled in
							    		// and does not place the call itself.
							    		Intent callIntent = new Intent(Intent.ACTION_DIAL);
							    		callIntent.setData(Uri.parse("tel:" + item.phone.trim()));
							    		startActivity(Intent.createChooser(callIntent, null));
							    		break;
							    	}
							    }
							}
						});
					}
				});
				ImageView photo = (ImageView)single.findViewById(R.id.photo);
				TextView name = (TextView)single.findViewById(R.id.name);
				TextView tel = (TextView)single.findViewById(R.id.telephone);
				TextView email = (TextView)single.findViewById(R.id.email);
				
				photo.setImageBitmap(Common.decodeBase64(item.photo));
				// The row shows first and last name joined by a single space.
				name.setText(item.firstname + " " + item.lastname);
				tel.setText(item.phone);
				email.setText(item.email);
				
				contactsMain.addView(single);
			}
		}
	}

	private void updateUserRequest(String zip) {
		// Both callbacks close the progress dialog; only success reloads the rows from storage, so
		// after an error the old list stays.
		UpdateService.UpdateServiceListener updateServiceListener = new UpdateService.UpdateServiceListener() {
			
			@Override
			public void updateServiceFinished() {
				Log.d(LOG_TAG, "Update service finished");
				
				// Kontakte neu laden
				setContacts();
				
				dialogs.closeProgressDialog();
			}
			
			@Override
			public void updateServiceFinishedWithError() {
				dialogs.closeProgressDialog();
			}
		};
		
		// When offline, no progress dialog is opened and no request starts, so only the alert is
		// shown.
		boolean isOnline = Connectivity.checkInternetConnection(getSherlockActivity());
		
		if (isOnline) {
			Log.d(LOG_TAG, "Connection ok. Starting update...");
			
			dialogs.showProgressDialog(R.string.update);
			
			UpdateService updateService = new UpdateService(updateServiceListener);
			updateService.updateExternalContacts(zip, getSherlockActivity());
		}
		else {
			Log.d(LOG_TAG, "No connection...");
			dialogs.showAlert("Verbindungsfehler!", "Sie haben zur Zeit keine Verbindung zum Internet! Bitte stellen Sie die Verbindung her und versuchen Sie erneut.");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set title in header
		getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_contact_external);
	}
	
}
