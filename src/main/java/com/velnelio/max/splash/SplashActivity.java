/*
 * Shows a themed splash screen, then after half a second applies the saved profile's language and
 * opens either the Bluetooth activity or the main activity. onCreate picks one of three splash
 * layouts from the same "color"/"what" preference the theme settings write. A java.util.Timer runs
 * the routing task once on its own thread. That task reads the first-start flag and the profile
 * name from the "KEY_MAX" preferences, looks up the profile, maps its language to a locale, starts
 * the next activity and finishes. onDestroy cancels the timer so the task does not fire after the
 * splash is gone.
 */
package com.velnelio.max.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.velnelio.max.R;
import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.main.MainActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	private Timer timer;
	private SharedPreferences mPrefs = null;
	private View view;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("color", Context.MODE_PRIVATE);
		
        int whatcolor = sp.getInt("what", 1);
		// Same mapping as the theme settings: 2 and 3 select the variant layouts, and anything
		// else selects the base one.
		if (whatcolor==2) {
			setContentView(R.layout.activity_splash1);
		}else if(whatcolor==3){
			setContentView(R.layout.activity_splash2);
		}else{
			setContentView(R.layout.activity_splash);
		}
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mPrefs = getSharedPreferences("KEY_MAX", MODE_PRIVATE);
				// A missing flag counts as a new start, so a fresh install is sent to the
				// Bluetooth screen.
				boolean isNewStart = mPrefs.getBoolean("KEY_IS_NEW_START_UP", true);
				String profileName = mPrefs.getString("KEY_PROFILE_NAME", "NAME");            
	            Profile profile = DatabaseProvider.queryProfile(SplashActivity.this, profileName);
	            // With no stored profile, or a profile without a language, the locale step is
	            // skipped and the current configuration stays.
	            if(profile != null) {            	
	        		String language = profile.getLanguage();
	        		if(language != null) {
	        	        Resources resources = getResources();
	        	        Configuration config = resources.getConfiguration();
	        	        DisplayMetrics dm = resources.getDisplayMetrics();

	        	        // The language is matched by its position in Global.ARRAY_LANGUAGE, from
	        	        // index 0 for English to index 9 for Swedish; an unmatched string falls
	        	        // back to the device default locale.
	        	        if(language.equals(Global.ARRAY_LANGUAGE[0])) {
	        	        	config.locale = Locale.ENGLISH;
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[1])) {
	        	        	config.locale = Locale.FRENCH;
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[2])) {
	        	        	config.locale = new Locale("da");
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[3])) {
	        	        	config.locale = new Locale("nl");
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[4])) {
	        	        	config.locale = Locale.GERMANY;
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[5])) {
	        	        	config.locale = new Locale("el");
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[6])) {
	        	        	config.locale = Locale.ITALIAN;
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[7])) {
	        	        	config.locale = new Locale("ru");
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[8])) {
	        	        	config.locale = new Locale("es");
	        	        }else if(language.equals(Global.ARRAY_LANGUAGE[9])) {
	        	        	config.locale = new Locale("sv");
	        	        }else {
	        	        	config.locale = Locale.getDefault();
	        	        }
	        	        // Applies the locale to the app's resources before the next activity
	        	        // starts, so that activity loads its strings in that language.
	        	        resources.updateConfiguration(config, dm);	        	        
	        		}
	            }

				if(isNewStart) {
					Intent i = new Intent(SplashActivity.this, BluetoothActivity.class);
					startActivity(i);
				}else {
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
				}
			   // Finishing removes the splash from the back stack, so pressing back never returns
			   // to it.
			   finish();
			}
		},500);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending task from starting activities after the splash has been
		// destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

}
