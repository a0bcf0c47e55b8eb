package de.quataro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

import de.quataro.amedes.ActivityMain;
import de.quataro.ui.widget.FilterView;

public class CustomFragment extends SherlockFragment {

	protected CustomDialogs dialogs;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// dialogs stays null until the view has been created.
		dialogs = new CustomDialogs(getSherlockActivity());
	}

	/**
	 * Records fragmentID and closes an open filter view before the switch. The new fragment is
	 * put on the back stack so Back removes it.
	 */
	public void startFragment(String fragmentName, Bundle extras, int fragmentID){
		ActivityMain.addID(fragmentID);
		if(FilterView.isDisplayed) ActivityMain.filterView.hide();
		
		Fragment newFragment;
		if (extras!=null) newFragment = Fragment.instantiate(getSherlockActivity(), fragmentName, extras);
		else newFragment = Fragment.instantiate(getSherlockActivity(), fragmentName);
		
		// Add transaction
		FragmentTransaction transaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		// Uses add, not replace, so the current content stays underneath the new fragment.
		transaction.add(android.R.id.content, newFragment);
		transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commit();
	}
}
