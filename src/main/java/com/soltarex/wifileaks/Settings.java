/*
 * Shows the preference screen from R.layout.settings. Tapping the "accountname" entry opens Login,
 * and each resume reloads the stored settings so the entry's summary shows the current username
 * and email.
 */
package com.soltarex.wifileaks;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Settings extends PreferenceActivity { 

	//Preferences
	Preference account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);
		
		account = findPreference("accountname");
		account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getApplicationContext(), Login.class));
				// Returning false marks the click as not fully handled, so the default preference
				// handling still runs.
				return false;
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Reading the settings here rather than in onCreate updates the summary after returning
		// from Login. When no username is stored, the summary is left as it was.
		super.onResume();
		SettingsDescriptor archive = Tools.getSettings(getBaseContext());
		if (archive.username!=null) {
			account.setSummary(archive.username + " (" + archive.email + ")");
		}
		Log.v("settings", Integer.toString(archive.wifiRefreshSpeed));
	}
	
}
