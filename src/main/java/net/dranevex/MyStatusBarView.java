/*
 * Status bar view: the constructor inflates the status-bar layout into this view and applies theme
 * colours. The caller then uses setters to show the time, a busy spinner, Wi-Fi and mobile-data
 * visibility, battery level and signal level. Apart from view references, the only state kept is
 * the last battery icon, and every setter changes its view directly, so calls belong on the UI
 * thread.
 */
package net.dranevex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.utils.ThemeConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class MyStatusBarView extends RelativeLayout {
	private View rootView;
	private ImageView batteryIndicator, signalIndicator, wifiIndicator, mobileDataIndicator;
	/**
	 * Last chosen battery drawable; a percentage above 100 matches no branch, so the previous icon
	 * is shown again.
	 */
	private int batteryIcon = R.drawable.battery0;
	private TextView timeIndicator;
	private ProgressBar spinner;
	private TextView batteryText;

	/**
	 * Inflates the layout and looks up the indicator views, for a view built in code or from a
	 * layout file.
	 */
	public MyStatusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater myInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout root's XML layout params are not applied when
		// addView attaches it.
		rootView = myInflater.inflate(R.layout.statusbar, null);
        // The theme colours are read once here; a later change in ThemeConfig does not repaint an
        // existing view.
        rootView.setBackgroundColor(ThemeConfig.darkColor);

		// Our own stylable indicators
		batteryIndicator = (ImageView) rootView.findViewById(R.id.batteryIndicator);
		signalIndicator = (ImageView) rootView.findViewById(R.id.signalIndicator);
		wifiIndicator = (ImageView) rootView.findViewById(R.id.wifiIndicator);
		mobileDataIndicator = (ImageView) rootView.findViewById(R.id.mobileDataIndicator);
		timeIndicator = (TextView) rootView.findViewById(R.id.timeIndicator);
		spinner = (ProgressBar) rootView.findViewById(R.id.progressBarIndicator);
		batteryText = (TextView) rootView.findViewById(R.id.status_bar_battery);

		wifiIndicator.setImageResource(R.drawable.wifi_cosmote);
		mobileDataIndicator.setImageResource(R.drawable.mobnet_cosmote);
		timeIndicator.setTextColor(ThemeConfig.greenColor);
		batteryText.setTextColor(ThemeConfig.greenColor);

		addView(rootView);
	}

	/**
	 * Shows 24-hour time, for example 9:05 pm as 21:05; the view sets no timer of its own, so the
	 * caller decides how often this runs.
	 */
	public void updateTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		String date = sdf.format(cal.getTime());
		timeIndicator.setText(date);
	}

	public MyStatusBarView(Context context) {
		// Passes null attributes, so code-built views go through the same inflation as views built
		// from XML.
		this(context, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Toast.makeText(this.getContext(), "onTouchEvent", Toast.LENGTH_LONG).show();
		return super.onTouchEvent(ev);
	}

	public void setSpinner(boolean enabled) {
		if (enabled) {
			spinner.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the spinner's space in the layout, unlike INVISIBLE.
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * GONE removes the icon from the layout, so the neighbouring views move into its space.
	 */
	public void setWifiEnabled(boolean enabled) {
		if (enabled) {
			wifiIndicator.setVisibility(View.VISIBLE);
		} else {
			wifiIndicator.setVisibility(View.GONE);
		}
	}
	public void setMobileDataEnabled(boolean enabled) {
		if (enabled) {
			mobileDataIndicator.setVisibility(View.VISIBLE);
		} else {
			mobileDataIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses bands of 25 points with the lower bound inclusive, for example 60 gives the third icon;
	 * any negative value falls into the lowest band.
	 */
	public void setBatteryLevel(int percentage, boolean charging) {
		batteryText.setText(percentage + "%");
		if (percentage < 25) {
			this.batteryIcon = (charging ?  R.drawable.battery0c_cosmote : R.drawable.battery0_cosmote);
		} else if (percentage < 50) {
			this.batteryIcon = (charging ?  R.drawable.battery1c_cosmote : R.drawable.battery1_cosmote);
		} else if (percentage < 75) {
			this.batteryIcon = (charging ?  R.drawable.battery2c_cosmote : R.drawable.battery2_cosmote);
		} else if (percentage <= 100) {
			this.batteryIcon = (charging ?  R.drawable.battery3c_cosmote : R.drawable.battery3_cosmote);
		}
		batteryIndicator.setImageResource(this.batteryIcon);
	}

	public void setSignalLevel(int signalStrength) {
		// Both 0 and 99 show the empty signal icon.
		if (signalStrength == 0 || signalStrength == 99) {
			signalIndicator.setImageResource(R.drawable.signal0_cosmote);
		} else if (signalStrength < 5) {
			signalIndicator.setImageResource(R.drawable.signal1_cosmote);
		} else if (signalStrength < 8) {
			signalIndicator.setImageResource(R.drawable.signal2_cosmote);
		} else if (signalStrength < 12) {
			signalIndicator.setImageResource(R.drawable.signal3_cosmote);
		} else if (signalStrength <= 99) {
			signalIndicator.setImageResource(R.drawable.signal4_cosmote);
		}
	}

}
