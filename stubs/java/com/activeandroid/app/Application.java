/*
 * Stand-in for ActiveAndroid's Application (com.activeandroid), which no registry serves:
 * the application class that opens the database.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
