/*
 * Stand-in for the SideNavigation library's callback (com.devspark.sidenavigation), which no
 * registry serves.
 */
package com.devspark.sidenavigation;

import android.view.View;

public interface ISideNavigationCallback {

	void onSideNavigationItemClick(int itemId, View view);

	void onSideNavigationDisabledItemClick(int itemId);
}
