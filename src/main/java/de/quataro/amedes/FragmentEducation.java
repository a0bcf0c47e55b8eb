/*
 * Lists courses of one of two kinds, doctor (DOC) or team (TEAM), chosen by the "education_type"
 * argument, with DOC as the fallback. Each resume sets the action bar title and starts a server
 * update when UpdateService.needUpdate reports one is due for that kind's table and interval. It
 * then zeroes the stored date filter for that kind, reloads the courses from InternalStorage and
 * redraws. getDataRepository turns each CoursesItem into a list row, and a tap opens
 * FragmentEducationDetails with the row id and the same kind. The search item toggles the filter
 * view, whose doctorChange callback stores new start or end dates in Settings and reloads the list
 * on the UI thread.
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
import de.quataro.amedes.data.model.CoursesItem;
import de.quataro.amedes.net.UpdateService;
import de.quataro.ui.CustomListFragment;
import de.quataro.ui.CustomListViewDataRepository;
import de.quataro.ui.CustomListViewItemData;
import de.quataro.ui.widget.FilterView;

import java.util.Date;
import java.util.List;

/**
 * Display a list of upcoming education events
 */
public class FragmentEducation extends CustomListFragment implements FilterView.FilterViewInterface {

    private static final String LOG_TAG = "FragmentEducation";

    /**
     * Asset page loaded into the shared filter view each time the search item opens it.
     */
    private static final String DOCTOR_HTML = "education_search_mask.html";

    /**
     * Filter bounds copied into this fragment by doctorChange, either from Settings or from the
     * time the filter view passes in.
     */
    private long startDate = 0;

    private long endDate = 0;

    private String sorting = "";

    private List<CoursesItem> listItems;

    /**
     * Set once in onCreateView and read everywhere else: it picks the title, the update table and
     * interval, the Settings keys, the row layout and the type sent to the details page.
     */
    private EducationType educationType;

    public enum EducationType {
        DOC, TEAM
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getArguments() must not be null here. A missing key falls back to DOC, and a value
        // naming neither constant makes valueOf throw IllegalArgumentException.
        if (getArguments().containsKey("education_type")) {
            educationType = EducationType.valueOf(getArguments().getString("education_type"));
            listItems = InternalStorage.getCoursesListForDate(getSherlockActivity(), educationType);
        } else {
            educationType = EducationType.DOC;
            listItems = InternalStorage.getCoursesListForDate(getSherlockActivity(), educationType);
        }
        // Without this call onCreateOptionsMenu below is never called, and the search and refresh
        // items stay hidden.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * These two helpers read only the doctor keys; the team branches in doctorChange read the team
     * keys from Settings directly.
     */
    private long getStartDate() {
        return Settings.getInstance(getSherlockActivity()).getDocStartDate();
    }

    private long getEndDate() {
        return Settings.getInstance(getSherlockActivity()).getDocEndDate();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "Resume...");
        super.onResume();
        FilterView.setFilterViewInterface(this);
        if (educationType == EducationType.DOC) {
            getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_education_doctor);
        } else if (educationType == EducationType.TEAM) {
            getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_education_team);
        }
        // update needed? Update (if necessary)
        boolean needUpdate = false;
        if (educationType == EducationType.DOC) {
            needUpdate = UpdateService.needUpdate(UpdateService.DB_TABLE_EDUCATION, UpdateService.UPDATE_INTERVAL_EDUCATION_DOCTOR);
        } else if (educationType == EducationType.TEAM) {
            needUpdate = UpdateService.needUpdate(UpdateService.DB_TABLE_TEAM_EDUCATION, UpdateService.UPDATE_INTERVAL_TEAM_EDUCATION);
        }
        Log.d(LOG_TAG, "Education list with type '" + educationType.name() + "' needs update: " + (needUpdate ? "YES" : "NO"));
        if (needUpdate) {
            // The list is still reloaded and drawn below whether or not an update was started; the
            // success callback redraws it again once the update finishes.
            updateUserRequest();
        }
        // No filter set
        if (educationType == EducationType.DOC) {
            // This runs on every resume, so a date range picked earlier in the filter view is
            // dropped whenever the fragment comes back.
            Settings.getInstance(getSherlockActivity()).saveDocStartDate(0);
            Settings.getInstance(getSherlockActivity()).saveDocEndDate(0);
        } else if (educationType == EducationType.TEAM) {
            Settings.getInstance(getSherlockActivity()).saveTeamStartDate(0);
            Settings.getInstance(getSherlockActivity()).saveTeamEndDate(0);
        }

        // Display data
        listItems = InternalStorage.getCoursesListForDate(getSherlockActivity(), educationType);
        setData();
    }

    /**
     * Shows a progress dialog and asks the service for changes since the last stored update; only
     * the success callback reloads the list and redraws it, and both callbacks close the dialog.
     */
    private void updateUserRequest() {
        UpdateService.UpdateServiceListener listener = new UpdateService.UpdateServiceListener() {

            @Override
            public void updateServiceFinished() {
                Log.d(LOG_TAG, "Update service finished");
                listItems = InternalStorage.getCoursesListForDate(getSherlockActivity(), educationType);
                setData();
                dialogs.closeProgressDialog();
            }

            @Override
            public void updateServiceFinishedWithError() {
                dialogs.closeProgressDialog();
            }
        };
        // The dialog is shown before the request is made, so each of the two callbacks always has
        // a dialog to close.
        dialogs.showProgressDialog(R.string.update);
        UpdateService dataService = new UpdateService(listener);
        if (educationType == EducationType.DOC) {
            // The stored last-update Date is in milliseconds and is divided down to seconds, e.g.
            // 1500000000000 ms becomes 1500000000.
            dataService.updateEducationDoctor(InternalStorage.getLastUpdate(UpdateService.DB_TABLE_EDUCATION).getTime() / 1000);
        } else if (educationType == EducationType.TEAM) {
            dataService.updateTeamEducation(InternalStorage.getLastUpdate(UpdateService.DB_TABLE_TEAM_EDUCATION).getTime() / 1000);
        }

    }

    @Override
    protected CustomListViewDataRepository getDataRepository() {
        // When listItems is null, an empty repository is returned, so the list shows no rows
        // instead of failing.
        CustomListViewDataRepository data = new CustomListViewDataRepository();
        if (listItems != null) {
            for (int i = 0; i < listItems.size(); i++) {
                CoursesItem coursesItem = listItems.get(i);
                CustomListViewItemData item = new CustomListViewItemData();
                item.id = coursesItem.uid;
                item.title = coursesItem.title;
                item.text = coursesItem.location;
                // startDate is in seconds. Multiplying by 1000L keeps the product a long, so large
                // second values do not overflow int arithmetic.
                String date = Common.convertDateToString(new Date(coursesItem.startDate * 1000L), "dd.MM.yyyy");
                // The end text is appended exactly as stored, after " - ". A null or empty end
                // date leaves only the start date.
                if (coursesItem.endDateString != null && !Common.isStringEmpty(coursesItem.endDateString)) {
                    item.date = date + " - " + coursesItem.endDateString;
                } else {
                    item.date = date;
                }
                // External courses and team education use the three row layout
                if (coursesItem.external == 1 || educationType == EducationType.TEAM) {
                    item.defaultLayout = R.layout.listview_item_3rows;
                } else {
                    item.defaultLayout = R.layout.listview_item_courses;
                }
                Log.d(LOG_TAG, "External: " + coursesItem.external);
                // The same three view ids are used with both row layouts, so each layout must
                // contain all three.
                item.titleViewId = R.id.title;
                item.textViewId = R.id.text;
                item.dateViewId = R.id.date;
                data.addItem(item);
            }
            return data;
        } else {
            return data;
        }
    }

    @Override
    protected int getMainLayout() {
        return R.layout.listview_default;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(LOG_TAG, "Education doctor entry clicked. List item position: " + position + ". Id: " + id);
        Bundle bundle = new Bundle();
        // The row id is narrowed to int because FragmentEducationDetails reads it back with
        // getInt. The type name travels along so the details page can choose its title.
        bundle.putInt("id", (int) id);
        bundle.putString("education_type", educationType.name());
        startFragment(FragmentEducationDetails.class.getName(), R.id.fragment_container, bundle, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(LOG_TAG, "On create options menu");

        // show search on doctor education
        if (educationType == EducationType.DOC) {
            // findItem returns null when the menu lacks an id, so both search and refresh must
            // already be in the inflated menu before this runs.
            menu.findItem(R.id.search).setVisible(true);
        }
        menu.findItem(R.id.refresh).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "Item id: " + item.getItemId());
        // The method returns true for every item, unmatched ones included, so no item selection is
        // passed on as unhandled.
        switch (item.getItemId()) {
        case R.id.search:
            // The side navigation is closed first so it is not left open behind the filter panel.
            if (ActivityMain.sideNavigationView.isShown()) {
                ActivityMain.sideNavigationView.hideMenu();
            }
            // This toggles the panel: a visible filter is hidden, otherwise the search page is
            // loaded afresh and shown.
            if (FilterView.isDisplayed) {
                ActivityMain.filterView.hide();
            } else {
                ActivityMain.filterView.loadContent(DOCTOR_HTML);
                ActivityMain.filterView.show();
            }
            break;
        case R.id.refresh:
            updateUserRequest();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Category changes from the filter view are ignored by this list.
     */
    @Override
    public void selectionChange(String category) {
    }

    /**
     * Tag "default" re-reads both bounds from Settings. "from" and "until" store the new bound for
     * the current kind and re-read the other bound. Any other tag changes no bound, but the list
     * is still reloaded.
     */
    @Override
    public void doctorChange(String tag, long time) {

        Log.d(LOG_TAG, "Getting course items...");
        // No date filter is set
        if (tag.equals("default")) {
            // doctor education
            if (educationType == EducationType.DOC) {
                startDate = getStartDate();
                endDate = getEndDate();
            }
            // team education
            else if (educationType == EducationType.TEAM) {
                startDate = Settings.getInstance(getSherlockActivity()).getTeamStartDate();
                endDate = Settings.getInstance(getSherlockActivity()).getTeamEndDate();
            }
        } else {
            // Change start date filter
            if (tag.equals("from")) {
                startDate = time;
                // doctor education
                if (educationType == EducationType.DOC) {
                    Settings.getInstance(getSherlockActivity()).saveDocStartDate(time);
                    endDate = getEndDate();
                }
                // team education
                else if (educationType == EducationType.TEAM) {
                    Settings.getInstance(getSherlockActivity()).saveTeamStartDate(time);
                    endDate = Settings.getInstance(getSherlockActivity()).getTeamEndDate();
                }
            }
            // Change end date filter
            if (tag.equals("until")) {
                endDate = time;
                // doctor education
                if (educationType == EducationType.DOC) {
                    Settings.getInstance(getSherlockActivity()).saveDocEndDate(time);
                    startDate = getStartDate();
                }
                // team education
                else if (educationType == EducationType.TEAM) {
                    Settings.getInstance(getSherlockActivity()).saveTeamEndDate(time);
                    startDate = Settings.getInstance(getSherlockActivity()).getTeamStartDate();
                }
            }
        }
        // Display data
        listItems = InternalStorage.getCoursesListForDate(getSherlockActivity(), educationType);
        // setData is posted to the UI thread so that this callback can be invoked from any thread.
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setData();
            }
        });
    }
}
