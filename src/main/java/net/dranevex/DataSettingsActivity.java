package net.dranevex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Takes the user to the system's mobile-data settings, so location can use the network.
 */
public class DataSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
		finish();
	}
}
