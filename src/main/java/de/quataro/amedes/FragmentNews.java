/*
 * Shows the news list, filtered by a category uid saved in Settings, where a null, empty or "-1"
 * filter means all news. Both onCreateView and the update listener pick the list from
 * InternalStorage by that rule, and selectionChange applies a new filter and saves it. onResume
 * registers this fragment as the FilterView callback and starts a news update only when
 * UpdateService reports one is due. The refresh item forces an update. getDataRepository turns
 * each NewsItem into a three-row list entry, and a click opens FragmentNewsDetails with the item's
 * id.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.quataro.amedes.data.Common;
import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.Settings;
import de.quataro.amedes.data.model.NewsItem;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomListFragment;
import de.quataro.ui.CustomListViewDataRepository;
import de.quataro.ui.CustomListViewItemData;
import de.quataro.ui.widget.FilterView;

import java.util.Date;
import java.util.List;

public class FragmentNews extends CustomListFragment implements FilterView.FilterViewInterface{

	private static final String LOG_TAG = "FragmentNews";
	private static final String NEWS_HTML = "news_search_mask.html";
	
	/**
	 * The news currently shown. It is replaced on filter changes and after updates, and a null
	 * value yields an empty list.
	 */
	private List<NewsItem> listItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
				
		String preferenceFilter = Settings.getInstance(getSherlockActivity()).getNewsFilter();
		Log.d(LOG_TAG, "Filter news: " + (preferenceFilter));
		// "-1" gets its own check below because it also means all news, the same as no saved
		// filter.
		if (preferenceFilter == null || preferenceFilter.isEmpty()) {
			listItems = InternalStorage.getNewsList();
		} else {
			if (preferenceFilter.equals("-1")) {
				listItems = InternalStorage.getNewsList();
			} else {
				listItems = InternalStorage.getNewsListForCategory(preferenceFilter);
				Log.d(LOG_TAG, "Listitems filter: " + listItems.size());
			}
		}
		// Runs after listItems is assigned, because getDataRepository reads that field.
		setData();
		
		// Without this flag onCreateOptionsMenu is not called, and the search and refresh items
		// stay hidden.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "Resume...");
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_news);
		
		// needed for filterView interface -> used for selection change and so on
		FilterView.setFilterViewInterface(this);
				
		// update at most once a day
		boolean needUpdate = UpdateService.needUpdate(UpdateService.DB_TABLE_NEWS, UpdateService.UPDATE_INTERVAL_NEWS);
		Log.d(LOG_TAG, "News list needs update: " + (needUpdate ? "YES" : "NO"));
		
		// When an update starts, setData below still shows the stored list at once. The updated
		// list arrives later through the listener.
		if (needUpdate) {
			updateUserRequest();
		}
		setData();
	}
	
	private void updateUserRequest() {
		// On success the filter is read again from Settings, since the user may have changed it
		// while the update ran. On error the list is left as it was.
		UpdateService.UpdateServiceListener updateListener = new UpdateService.UpdateServiceListener() {
			@Override
			public void updateServiceFinished() {
				Log.d(LOG_TAG, "Update service finished");
				String newsFilter = Settings.getInstance(getSherlockActivity()).getNewsFilter();
				if (newsFilter == null || newsFilter.isEmpty() || newsFilter.equals("-1")) {
					listItems = InternalStorage.getNewsList();
				} else {
					listItems = InternalStorage.getNewsListForCategory(newsFilter);
				}
				
				setData();
				dialogs.closeProgressDialog();
			}
			
			@Override
			public void updateServiceFinishedWithError() {
				dialogs.closeProgressDialog();
				dialogs.showAlert("Fehler!", "Es ist ein Fehler w\u00e4hrend der Aktualisierung aufgetreten!");
			}
		};
		// Shown before the update starts. Both listener branches close it.
		dialogs.showProgressDialog(R.string.update);
		UpdateService updateService = new UpdateService(updateListener);
		// getLastUpdate gives a Date in milliseconds, which is divided into seconds for
		// updateNews. For example, 1,700,000,000,000 ms becomes 1,700,000,000 s.
		updateService.updateNews(InternalStorage.getLastUpdate(UpdateService.DB_TABLE_NEWS).getTime() / 1000);
	}
	
	@Override
	protected CustomListViewDataRepository getDataRepository() {
		CustomListViewDataRepository data = new CustomListViewDataRepository();
		
		if (listItems != null) {
			// get data
			for (int i = 0; i < listItems.size(); i++) {
				NewsItem newsItem = listItems.get(i);
				
				CustomListViewItemData itemData = new CustomListViewItemData();
				itemData.id = newsItem.uid;
				itemData.title = newsItem.title;
				itemData.text = newsItem.teaser;
				// Item timestamps are in seconds. The 1000L factor forces long arithmetic, so
				// 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow.
				itemData.date = Common.convertDateToString(new Date(newsItem.timestamp * 1000L), "dd.MM.yyyy");
				itemData.defaultLayout = R.layout.listview_item_3rows;
				itemData.titleViewId = R.id.title;
				itemData.textViewId = R.id.text;
				itemData.dateViewId = R.id.date;
				data.addItem(itemData);
			}
			return data;
		} else {
			return data;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "News entry clicked. List item position: " + position + ". Id: " + id);
		
		Bundle bundle = new Bundle();
		// The long id is narrowed to int because FragmentNewsDetails reads it with getInt("id")
		// and looks the item up by that value.
		bundle.putInt("id", (int) id);
		startFragment(FragmentNewsDetails.class.getName(), R.id.fragment_container, bundle, 0);
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.listview_default;
	}
	
	@Override
	protected int getHeaderViewLayout() {
		return R.layout.listview_item_header_image;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(LOG_TAG, "On create options menu");
		// The search and refresh items are made visible only while this fragment adds its menu.
		menu.findItem(R.id.search).setVisible(true);
		menu.findItem(R.id.refresh).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "Item id: " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.search:
			// The side navigation is closed first. Search then toggles the filter view: it hides
			// the view if shown, otherwise it loads the news search mask and shows it.
			if (ActivityMain.sideNavigationView.isShown()) {
				ActivityMain.sideNavigationView.hideMenu();
			}

			if (FilterView.isDisplayed) {
				ActivityMain.filterView.hide();
			} else {
				ActivityMain.filterView.loadContent(NEWS_HTML);
				ActivityMain.filterView.show();
			}
			break;
		case R.id.refresh:
			Log.d(LOG_TAG, "Refresh clicked");
			// Refresh skips the needUpdate interval check and always runs an update.
			updateUserRequest();
			break;
		default:
			break;
		}
		// Returns true for every item, the default case included.
		return true;
	}
	
	// ---------------------
	// -- filter callback --
	// ---------------------
	@Override
	public void selectionChange(String newsFilterUid) {
		// "-1" selects all news. The choice is saved so later onCreateView calls and update
		// results use the same filter.
		if (newsFilterUid.equals("-1")) {
			listItems = InternalStorage.getNewsList();
		} else {
			listItems = InternalStorage.getNewsListForCategory(newsFilterUid);
		}
		Settings.getInstance(getSherlockActivity()).saveNewsFilter(newsFilterUid);
		setData();
	}
	@Override
	public void doctorChange(String tag, long timestamp) {}

}
