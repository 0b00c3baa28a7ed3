/*
 * Screenless activity that opens the system prompt asking the user to make
 * KidsService.DeviceAdminSampleReceiver a device administrator. The prompt shows an explanation
 * taken from string resources, and the activity then closes itself with a fade.
 */
package arx.net.dranevex.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import arx.net.cosmotesmile.R;
import net.dranevex.KidsService;

public class AdminSettingsHelper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ComponentName adminComponent = new ComponentName(this, KidsService.DeviceAdminSampleReceiver.class);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.add_admin_extra_app_text)); 
		
		startActivityForResult(intent, 1988);	
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// finish() runs right after the request starts, so this activity does not stay open to
		// receive a result for request code 1988.
		finish();
	}
}
