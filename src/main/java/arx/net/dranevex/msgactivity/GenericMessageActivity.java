/*
 * Shows a message screen whose text and button label come from the intent extras message and
 * button_text; the button just finishes the activity.
 */
package arx.net.dranevex.msgactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.BaseActivity;

public class GenericMessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.kids_generic_message_layout);
		
		Bundle extras = getIntent().getExtras();
		
		String message = "";
		String buttonText = "";
		
		if(extras != null) {
			// getString returns null for a missing key, so the checks below keep the layout's own
			// text when an extra is absent or empty.
			message = extras.getString("message");
			buttonText = extras.getString("button_text");
		}
		
		Button button = (Button) findViewById(R.id.generic_message_layout_button);
		
		if(message != null && message.length() > 0)
			((TextView)findViewById(R.id.generic_message_layout_text)).setText(message);
		
		if(buttonText != null && buttonText.length() > 0)
			button.setText(buttonText);
			
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});
	}
}
