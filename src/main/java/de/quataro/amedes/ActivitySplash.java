package de.quataro.amedes;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Splash class is called when application starts.
 */
public class ActivitySplash extends SherlockActivity {

	/**
	 * Slept in 1000 ms steps, so 2000 gives two sleeps. A value that is not a multiple of 1000 is
	 * rounded up to the next full second.
	 */
	private static final int SPLASH_DISPLAY_TIME = 2000;
	private static final String LOG_TAG = "ActivitySplash";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		
		// Set the contentView to that of the splash-xml
		this.setContentView(R.layout.activity_splash);
		
		// Load splash screen with a thread
		
	    final Thread splashThread = new Thread() {
	        @Override
	        public void run() {
	            try {
	                int waited = 0;
	                while(waited < SPLASH_DISPLAY_TIME) {

	                	sleep(1000);
	                	waited += 1000;
	                	
	                }
	            } catch (InterruptedException e) {
	                // do nothing
	            } finally {	            	
		            // Runs in finally, so the main activity also starts when the wait is
		            // interrupted.
		            startSuitableActivity();
	            }
	        }
	    };
	
		splashThread.start();
		
	}
	
	/**
	 * Start main activity.
	 */
	private void startSuitableActivity() {
		
		Log.d(LOG_TAG, "Start main activity");
		
		final Intent intent = new Intent(getBaseContext(), ActivityMain.class);
		startActivityForResult(intent, 0);
		// The splash closes itself, so back from the main activity does not return here.
		finish();
	}
	
	// Disable keyListener of Splash Activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Consumes every key, including back, so the splash cannot be left before the timer ends.
	    return true;
	}
}
