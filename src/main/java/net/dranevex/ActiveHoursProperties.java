/*
 * Edits or creates an active-hours entry made of a name, a from time, a to time and a set of
 * weekdays. When the "id" extra is not "-1", the fields are filled from the stored record;
 * otherwise the screen starts empty. Times come from a time-picker dialog fragment that writes
 * into static fields shared with the activity: settingFrom chooses which end is written, and
 * timeButton chooses which button shows it. save() checks every field and returns the values in a
 * RESULT_OK intent, while the up arrow returns RESULT_CANCELED.
 */
package net.dranevex;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.ThemeConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActiveHoursProperties extends AppCompatActivity {
	
	/**
	 * Static so that the static nested TimePickerFragment can reach these values without an
	 * activity instance; they also survive a rotation.
	 */
	static Button timeButton;
	static int fromHour, fromMinute, toHour, toMinute;
	/**
	 * settingFrom tells the picker and onTimeSet which end is being edited; fromSet and toSet
	 * record whether that time was picked or loaded, and save() refuses to finish without both.
	 */
	static boolean settingFrom = false;
	static boolean fromSet = false;
	static boolean toSet = false;
	
	SparseBooleanArray dayStates;
	
	EditText nameInput;
	
	CheckedTextView dayBox1, dayBox2, dayBox3, dayBox4, dayBox5, dayBox6, dayBox7;
	
	Button fromButton, toButton;
	
	String activeHourId;

	ArrayList<CheckedTextView> dayBoxes;

	TextView daysError;
	TextView fromError;
	TextView toError;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_grid_prop);

		// Any id other than "-1" must parse as an integer, because Integer.valueOf below uses it
		// to look up the stored record.
		activeHourId = getIntent().getStringExtra("id");
		Logger.logDebug("Inactive Hours", "id:" + activeHourId);

		findViewById(R.id.button1).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		
		nameInput = (EditText) findViewById(R.id.activeHour_name);
		daysError = (TextView) findViewById(R.id.textView1);
		fromError = (TextView) findViewById(R.id.textView2);
		toError = (TextView) findViewById(R.id.textView3);
		
		// List order fixes the day index: box i matches character i of the days string and
		// PhoneUtils.getWeekdayInitial(i).
		dayBoxes = new ArrayList<CheckedTextView>();
		dayBox1 = (CheckedTextView) findViewById(R.id.ctv);
		dayBox2 = (CheckedTextView) findViewById(R.id.ctv2);
		dayBox3 = (CheckedTextView) findViewById(R.id.ctv3);
		dayBox4 = (CheckedTextView) findViewById(R.id.ctv4);
		dayBox5 = (CheckedTextView) findViewById(R.id.ctv5);
		dayBox6 = (CheckedTextView) findViewById(R.id.ctv6);
		dayBox7 = (CheckedTextView) findViewById(R.id.ctv7);
		dayBoxes.add(dayBox1);
		dayBoxes.add(dayBox2);
		dayBoxes.add(dayBox3);
		dayBoxes.add(dayBox4);
		dayBoxes.add(dayBox5);
		dayBoxes.add(dayBox6);
		dayBoxes.add(dayBox7);

		fromButton = (Button) findViewById(R.id.btnFrom);
		toButton = (Button) findViewById(R.id.btnTo);
		// A picker left open across a rotation sets the time on this screen's button.
		if (timeButton != null)
			timeButton = settingFrom ? fromButton : toButton;
		SpannableString s;
		if( !"-1".equals(activeHourId) ) {
			s = new SpannableString(getString(R.string.edit_inactive_hours));
			MessageRecord mr = MainApplication.getActiveHours(Integer.valueOf(activeHourId));
			
			// With no stored record the screen closes without calling setResult, and the return
			// stops it from touching views that were never filled.
			if(mr == null) {
				finish();
				return;
			}
			
			nameInput.setText(mr.getName());
			fromButton.setText(mr.getTimeFrom());
			toButton.setText(mr.getTimeTo());
			
			Date tmpDate;
			// The parsed Date falls on the epoch day, so only its hours and minutes matter;
			// "07:30" gives fromHour 7 and fromMinute 30. If a parse fails, the matching set flag
			// stays as it was.
			try {
				tmpDate = new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(mr.getTimeFrom());
				fromHour = tmpDate.getHours();
				fromMinute = tmpDate.getMinutes();
				fromSet = true;
				tmpDate = new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(mr.getTimeTo());
				toHour = tmpDate.getHours();
				toMinute = tmpDate.getMinutes();
				toSet = true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// one 'y'/'n' character per weekday
			String days = mr.getDays();
			// days must hold at least seven characters, and only 'y' checks a box; "ynnnnny"
			// checks the first and last boxes.
			for(int i = 0; i < 7; i++) {
				dayBoxes.get(i).setText( PhoneUtils.getWeekdayInitial(i) );
				if( days.charAt(i) == 'y' )
					dayBoxes.get(i).setChecked(true);
			}
			
		} else {
			s = new SpannableString(getString(R.string.add_inactive_hours));
		}
		
        // Applies the condensed font to the whole title before handing it to the action bar.
        TypefaceSpan tf = new TypefaceSpan("sans-serif-condensed");
        s.setSpan(tf, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ThemeConfig.applyTitle( getSupportActionBar(), s, this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		fromButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the dialog opens so that onCreateDialog and onTimeSet know which end
				// is being edited.
				settingFrom = true;
				showTimePickerDialog(v);
			}
		});
		toButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingFrom = false;
				showTimePickerDialog(v);
			}
		});
		
		// CheckedTextView does not toggle itself on a click, so each tap flips the box's checked
		// state by hand.
		dayBox1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox1.isChecked())
					dayBox1.setChecked(false);
				else
					dayBox1.setChecked(true);
			}
		});
		dayBox2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox2.isChecked())
					dayBox2.setChecked(false);
				else
					dayBox2.setChecked(true);
			}
		});
		dayBox3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox3.isChecked())
					dayBox3.setChecked(false);
				else
					dayBox3.setChecked(true);
			}
		});
		dayBox4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox4.isChecked())
					dayBox4.setChecked(false);
				else
					dayBox4.setChecked(true);
			}
		});
		dayBox5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox5.isChecked())
					dayBox5.setChecked(false);
				else
					dayBox5.setChecked(true);
			}
		});
		dayBox6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox6.isChecked())
					dayBox6.setChecked(false);
				else
					dayBox6.setChecked(true);
			}
		});
		dayBox7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dayBox7.isChecked())
					dayBox7.setChecked(false);
				else
					dayBox7.setChecked(true);
			}
		});
		
		// Runs initDayStates on a background thread, which replaces dayStates with an empty
		// SparseBooleanArray.
		new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<String, Object, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			initDayStates(params);
			return null;
		}

		protected Void initDayStates(String... params) {
			dayStates = new SparseBooleanArray();
			
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// A screen recreated by rotation keeps the times and the open picker.
		if (isFinishing()) {
			// Clears the shared state so the next time this screen opens, it starts with no times
			// set.
			timeButton = null;
			fromHour = 0;
			fromMinute = 0;
			toHour = 0;
			toMinute = 0;
			settingFrom = false;
			fromSet = false;
			toSet = false;
		}
		super.onDestroy();
	}

	/**
	 * Every check runs before the decision, so all faulty fields are marked at once; any failed
	 * check sets cancel.
	 */
	public void save() {
		nameInput.setError(null);
		daysError.setError(null);
		fromError.setError(null);
		toError.setError(null);
		
		boolean cancel = false;

		if (nameInput.getText().length() == 0) {
			nameInput.setError(getString(R.string.enter_name));
			nameInput.requestFocus();
			cancel = true;
		}
		
		// Built in dayBoxes order, in the same format onCreate reads; checking only the first two
		// boxes gives "yynnnnn".
		String days = "";

		boolean isChecked = false;
		for (CheckedTextView b : dayBoxes) {
			if(b.isChecked()) {
				days += "y";
				isChecked = true;
			} else
				days += "n";
			
		}
		
		if(!isChecked) {
			daysError.setError(  getString(R.string.days_of_the_week) );
			cancel = true;
		}
		if(!fromSet) {
			fromError.setError( getString(R.string.set_from) );
			cancel = true;
		}
		if(!toSet) {
			toError.setError( getString(R.string.set_to) );
			cancel = true;
		}
		
		// An unset time formats as "00:00", but cancel is already true in that case; 7 and 5 give
		// "07:05".
		String timeFrom = formatTwoDigits(fromHour) + ":" + formatTwoDigits(fromMinute);
		String timeTo = formatTwoDigits(toHour) + ":" + formatTwoDigits(toMinute);
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
		Date timeFromDate, timeToDate;
		 
		try{
			timeFromDate = sdf.parse(timeFrom);
			timeToDate = sdf.parse(timeTo);
			
			// Rejects a from time that is later than or equal to the to time, so a span cannot
			// cross midnight: "22:00" to "06:00" shows a toast and cancels the save.
			if( (timeFromDate.after(timeToDate)) || (timeFromDate.equals(timeToDate))) {
				Toast.makeText(getApplicationContext(), timeTo + " " + getString(R.string.is_before) + " " + timeFrom, Toast.LENGTH_SHORT).show();
				cancel = true;
			}
		}
		catch(ParseException e){
			e.printStackTrace();
		}
		
		if (!cancel) {
			Intent result = new Intent();

			// The incoming id is echoed back, so the caller receives "-1" for a new entry, and
			// enabled is always 1.
			result.putExtra("id", activeHourId);
			result.putExtra("name", nameInput.getText().toString());
			result.putExtra("time_from", timeFrom);
			result.putExtra("time_to", timeTo);
			result.putExtra("days", days);
			result.putExtra("enabled", 1);

			setResult(RESULT_OK, result);
			finish();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow discards the edits without running any checks.
		if (item.getItemId() == android.R.id.home) {
			Intent resultIntent = new Intent();
			setResult(RESULT_CANCELED, resultIntent);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void showTimePickerDialog(View v) {
		// Remembers the pressed button so that onTimeSet writes the chosen time onto it.
		timeButton = (Button) v;
		
		DialogFragment newFragment = new TimePickerFragment();
		// The back key and taps outside the dialog do not dismiss it; only the dialog's own
		// buttons close it.
		newFragment.setCancelable(false); 
	    newFragment.show(this.getSupportFragmentManager(), "timePicker");
	}

	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
	
			// Opens at the stored time of the end being edited if that end is set; otherwise it
			// opens at the current time. For example, editing "to" while only "from" is set starts
			// at the current time.
			if ((!fromSet) && (!toSet))
				return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
			else if ((settingFrom) && (fromSet))
				return new TimePickerDialog(getActivity(), this, fromHour, fromMinute, DateFormat.is24HourFormat(getActivity()));
			else if ((!settingFrom) && (toSet))
				return new TimePickerDialog(getActivity(), this, toHour, toMinute, DateFormat.is24HourFormat(getActivity()));
			else
				return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}
	
		/**
		 * Stores the picked time in the fields for the end that settingFrom selects and shows it
		 * zero-padded on timeButton, so 9:05 shows as "09:05".
		 */
		public void onTimeSet(TimePicker view, int hour, int minute) {
			if( settingFrom ) {
				fromSet = true;
				fromHour = hour;
				fromMinute = minute;
				timeButton.setText(formatTwoDigits(fromHour) + ":" + formatTwoDigits(fromMinute));
			} else {
				toSet = true;
				toHour = hour;
				toMinute = minute;
				timeButton.setText(formatTwoDigits(toHour) + ":" + formatTwoDigits(toMinute));
			}
		}
		
	}
	
	/**
	 * Pads values 0 to 9 with a leading zero: 7 gives "07" and 12 gives "12".
	 */
	private static String formatTwoDigits(int x) {
		if( x >= 10)
			return String.valueOf(x);
		return "0" + String.valueOf(x);
	}
}
