package de.quataro.amedes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.devspark.sidenavigation.SideNavigationView.Mode;

import de.quataro.amedes.data.Settings;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.widget.FilterView;

import java.util.ArrayList;

/**
 * This is the main activity class. All fragments are attached to the view associated with this activity.
 */
public class ActivityMain extends SherlockFragmentActivity implements ISideNavigationCallback {

	private static final String LOG_TAG = "ActivityMain";
	private static final String DOCTOR_HTML = "education_search_mask.html"; 
	private static final String NEWS_HTML = "news_search_mask.html";
	private static final String FRAGMENT_IDS = "fragmentIds";
	
	public static SideNavigationView sideNavigationView;
	private Fragment fragment;
	private CustomDialogs dialog;
	public static FilterView filterView;
	public static int visibleFragment = 0;
	
	/**
	 * Index of the id list is kept in step with the fragment back stack; the first entry has no
	 * back-stack transaction behind it.
	 */
	public static ArrayList<Integer> fragmentIds; // Contains the id of each new fragment for backstack

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_main);
		
		// Made anew on a first start, because the list is static and outlives the activity. News
		// is the first entry because the startup fragment below is started without a back-stack
		// entry. A recreated activity gets its saved list back, in step with the restored back stack.
		if(savedInstanceState != null) {
			fragmentIds = savedInstanceState.getIntegerArrayList(FRAGMENT_IDS);
		} else {
			fragmentIds = new ArrayList<Integer>();
			fragmentIds.add(R.id.menu_item_news);
		}
		
		// Setup action bar for navigation integration
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Load SideNavigationView
		sideNavigationView = (SideNavigationView) this.findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuClickCallback(this);
		sideNavigationView.setMode(Mode.RIGHT);
		
		// Load side navigation items depending on the login state
		if(Settings.getInstance(getApplicationContext()).isLoginDataValid()) {
			setSideNavItemsIfLoggedIn(true);
		} else {
			setSideNavItemsIfLoggedIn(false);
		}
		
		// Load FilterView object
		filterView = (FilterView) findViewById(R.id.filter_view);
		
		// Display news fragment at startup; a recreated activity keeps the fragments that the
		// fragment manager restores
		if(savedInstanceState == null) {
			startFragment(FragmentNews.class.getName(), null, false);
			this.getSupportActionBar().setTitle(R.string.menu_item_news);
			visibleFragment = R.id.menu_item_news;
		} else {
			visibleFragment = fragmentIds.get(fragmentIds.size() - 1);
		}
		
		// Display message
		if(savedInstanceState == null) {
		    new AlertDialog.Builder(ActivityMain.this)
		            .setTitle("Achtung!")
		            .setMessage("Sehr geehrter Besucher,\n\ndiese App wird zum 30.04.2016 deaktiviert.\nInhalte werden deshalb ab sofort nicht mehr aktualisiert.")
		            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                }
		            })
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .show();
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList(FRAGMENT_IDS, fragmentIds);
	}
	
	/**
	 * Static, so it relies on sideNavigationView already being set by onCreate. It may be called
	 * from elsewhere after the login state changes.
	 */
	public static void setSideNavItemsIfLoggedIn(boolean isLoggedIn) {
		if(isLoggedIn) {
			sideNavigationView.setMenuItems(R.menu.side_nav_login);
		} else {
			sideNavigationView.setMenuItems(R.menu.side_nav_not_login);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(LOG_TAG, "Create menu");

		super.onCreateOptionsMenu(menu);
		
		getSupportMenuInflater().inflate(R.menu.main, menu);
	    // Refresh and search start hidden. Fragments that support them, such as FragmentAnalyses,
	    // make them visible again in their own onCreateOptionsMenu.
	    menu.findItem(R.id.refresh).setVisible(false); // Refresh
	    menu.findItem(R.id.search).setVisible(false); // Search
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "Option item clicked");
		
		boolean consumed = true;
		
		switch(item.getItemId()) {
			case R.id.side_navigation:
				Log.d(LOG_TAG, "Navigation item menu pressed");
				// If FilterView is visible and user opens menu, hide FilterView
				if(FilterView.isDisplayed) {
					filterView.hide();
				}
				sideNavigationView.toggleMenu();
				break;
			case R.id.search:
				Log.d(LOG_TAG, "Navigation item search pressed");
				// Returning false leaves the item unconsumed, so it is passed on to the visible
				// fragment's onOptionsItemSelected.
				consumed = false;
				break;
			case R.id.refresh:
				Log.d(LOG_TAG, "Navigation item refresh pressed");
				consumed = false;
				break;
		}

		return consumed;
	}
	
	/**
	 * Starts new fragment
	 * 
	 * @param fragmentName Fragment's class name
	 * @param bundle Arguments passed to the fragment, may be null
	 * @param addToBackStack Whether the transaction is added to the backstack
	 */
	public void startFragment(String fragmentName, Bundle bundle, boolean addToBackStack) {

		Fragment fragment;
		
		// Start a new fragment and submit a bundle object
		if(bundle != null) {
			fragment = Fragment.instantiate(this, fragmentName, bundle);
		} else {
			fragment = Fragment.instantiate(this, fragmentName);
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		if(addToBackStack)
			ft.addToBackStack("");
		ft.commit();
		
		this.fragment = fragment;
	}
	
	/**
	 * Always adds to the back stack and records fragmentID, so each back press can drop exactly
	 * one id.
	 */
	public void startFragment(String fragmentName, int fragmentID) {
		
		startFragment(fragmentName, null, true);
		addID(fragmentID);
	}
	public void startFragment(String fragmentName, Bundle bundle, int fragmentID) {
		
		startFragment(fragmentName, bundle, true);
		addID(fragmentID);
	}
	
	// Closes navigation bar when android device back-button is clicked
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "Key down (key code): " + keyCode);
		
		// Close menu if back-button is selected and menu is shown
		if (keyCode == KeyEvent.KEYCODE_BACK && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onSideNavigationDisabledItemClick(final int itemId) {
		Log.d(LOG_TAG, "Disabled item click: " + itemId);
		
		AlertDialog alert = createNotificationView(itemId);
		alert.show();
	}
	
	private AlertDialog createNotificationView(final int itemId) {
		Log.d(LOG_TAG, "Show alert dialog");
		
		// Create the builder with required parameters - context, title, message
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ActivityMain.this);
		alertBuilder.setTitle("Sind Sie registriert?");
		alertBuilder.setMessage("Damit Sie alle Funktionen nutzen können, registrieren Sie sich bitte kostenfrei. " +
				"Falls Sie registriert sind, melden Sie sich mit Ihrem Benutzernamen und Ihrem Passwort an!");
		
		// The dialog can only be left through one of its three buttons.
		alertBuilder.setCancelable(false);

		alertBuilder.setNeutralButton("Jetzt registrieren", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int id) {
				Log.d(LOG_TAG, "Register button pressed!");
				// The clicked item's id is recorded with the registration or login fragment, not
				// the id of that fragment.
				startFragment(FragmentRegistration.class.getName(), itemId);
            }
        });
		
		alertBuilder.setPositiveButton("Anmelden", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int id) {
				Log.d(LOG_TAG, "Login button pressed!");
				startFragment(FragmentLogin.class.getName(), itemId);
            }
        });
		
		alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int id) {
				Log.d(LOG_TAG, "Cancel button pressed!");
				//Cancel dialog
				return;
            }
        });

		// Get the alert dialog from the builder
		return alertBuilder.create();
	}

	/**
	 * Called when a navigation drawer item got clicked.
	 */
	@Override
	public void onSideNavigationItemClick(final int itemId, View view) {
		Log.d(LOG_TAG, "Item clicked: " + itemId);
		
		if (itemId == R.id.menu_item_news) {
			startFragment(FragmentNews.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_education_doctor) {
			Bundle bundle = new Bundle();
			bundle.putString("education_type", FragmentEducation.EducationType.DOC.name());
			startFragment(FragmentEducation.class.getName(), bundle, itemId);
		} else if(itemId == R.id.menu_item_education_team) {
			Bundle bundle = new Bundle();
			bundle.putString("education_type", FragmentEducation.EducationType.TEAM.name());
			startFragment(FragmentEducation.class.getName(), bundle, itemId);
		} else if(itemId == R.id.menu_item_si_translator) {
			startFragment(FragmentSiTranslator.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_calculators) {
			startFragment(FragmentCalculators.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_analyses) {
			startFragment(FragmentAnalyses.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_vac_list) {
			startFragment(FragmentVacList.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_docs1) {
			Bundle args = new Bundle();
			args.putInt("docType", 1);
			startFragment(FragmentDocs.class.getName(), args, itemId);
		} else if(itemId == R.id.menu_item_docs2) {
			Bundle args = new Bundle();
			args.putInt("docType", 2);
			startFragment(FragmentDocs.class.getName(), args, itemId);
		} else if(itemId == R.id.menu_item_docs3) {
			Bundle args = new Bundle();
			args.putInt("docType", 3);
			startFragment(FragmentDocs.class.getName(), args, itemId);
		} else if(itemId == R.id.menu_item_registration) {
			startFragment(FragmentRegistration.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_login) {
			startFragment(FragmentLogin.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_logout) {
			// Remove user data
			Settings.getInstance(getApplicationContext()).saveLogin(Settings.getInstance(getApplicationContext()).getUsername(), "");
			
			// The menu is switched before the login fragment starts, so the disabled items prompt
			// for login again.
			setSideNavItemsIfLoggedIn(false); // Hide all but registration & login
			
			startFragment(FragmentLogin.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_contact_external) {
			startFragment(FragmentContactExternal.class.getName(), itemId);
		} else if(itemId == R.id.menu_item_contact_labor) { 
			Bundle args = new Bundle();
			args.putInt("locationType", FragmentContactLocations.LOCATION_TYPE_LAB);
			startFragment(FragmentContactLocations.class.getName(), args, true);
			addID(itemId);
		} else if(itemId == R.id.menu_item_contact_consultation) {
			Bundle args = new Bundle();
			args.putInt("locationType", FragmentContactLocations.LOCATION_TYPE_CONSULTATION);
			startFragment(FragmentContactLocations.class.getName(), args, true);
			addID(itemId);
		} else if(itemId == R.id.menu_item_info) {
			startFragment(FragmentInfo.class.getName(), itemId);
		}
	}
	
	public static void addID(int id) {
		visibleFragment = id;
		fragmentIds.add(id);
	}
	
	@Override
	public void onBackPressed() {
		// An open filter panel consumes the back press; the id list and the back stack are left
		// untouched.
		if(FilterView.isDisplayed) {
			filterView.hide();
		} else {
			// Remove ID from array list
			int deleteID = fragmentIds.size() - 1; 
			fragmentIds.remove(deleteID);
			
			// Set new ID
			if(fragmentIds.size() > 0) {
				visibleFragment = fragmentIds.get(deleteID - 1);
			}
			
			super.onBackPressed();
		}
	}
}
