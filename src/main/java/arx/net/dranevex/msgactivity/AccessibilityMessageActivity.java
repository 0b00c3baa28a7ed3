/*
 * Guides the user to turn on the app's accessibility service. The button opens the system
 * accessibility settings. Each time the screen resumes, it closes itself with a fade once
 * PhoneUtils reports the service enabled.
 */
package arx.net.dranevex.msgactivity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.utils.PhoneUtils;

public class AccessibilityMessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kids_accessibility_message_layout);
		Button button = (Button) findViewById(R.id.generic_message_layout_button);
		TextView guideText = (TextView) findViewById(R.id.accessibility_message_layout_text);
		// The guide message's format string takes the app name twice.
		guideText.setText(getString(R.string.accessibility_service_guide_message,
				getString(R.string.app_name), getString(R.string.app_name)));
		((TextView)findViewById(R.id.text_app_name_accessibility_help)).setText(R.string.app_name);
		((TextView)findViewById(R.id.text_app_name_accessibility_help_2)).setText(R.string.app_name);
		button.setBackgroundResource(R.drawable.button_cosmote_green);
		button.setTextColor(ContextCompat.getColor(this, R.color.white));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// NO_HISTORY keeps the settings screen off the back stack, and NEW_TASK starts it
				// in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK);
			
				startActivityForResult(intent, 0);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// onResume also runs on return from settings, so enabling the service there closes this
		// screen.
		if (PhoneUtils.isAccessibilityServiceEnabled(this)) {
			finish();
			this.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

		super.onResume();

	}

}
