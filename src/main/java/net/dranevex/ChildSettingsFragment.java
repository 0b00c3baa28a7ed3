/*
 * Shows and stores a child profile's feature settings and starts the device lock from them. Switch
 * states come from SecurePreferences through loadSettings, and, when the device is online, from
 * the server through ChildSettingsTask, which also writes them back with saveSettings. Tapping
 * start runs checks in a fixed order: accessibility, device admin, number dialer, phone app,
 * location. It then moves to LauncherCheckTask and LaunchTask, whose launchLock saves the
 * settings, syncs them with SyncSettingsTask and broadcasts a "LOCK" intent. prefs must be set in
 * onCreate and the views in onCreateView before anything else runs. cancelListener and
 * setNextEnabled return the start button to use after a dialog ends.
 */
package net.dranevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.utils.AdminSettingsHelper;
import arx.net.dranevex.utils.CipherUtil;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.SyncSettingsTask;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.securepreferences.SecurePreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Extends ItemListFragment. Each dialog here is built on themeWrapper, so dialogs can only be
 * shown once onCreateView has run.
 */
public class ChildSettingsFragment extends ItemListFragment {
	/**
	 * Feature flags as last loaded from prefs (loadSettings) or the server (ChildSettingsTask).
	 * saveSettings and launchLock read the switches, not these fields, so a user toggle does not
	 * change them.
	 */
	private boolean callsSelected;
	private boolean appsSelected;
	private boolean cameraSelected;
	private boolean safeBrowserSelected;
    private boolean safeVideosSelected;
    private boolean whiteListSelected;
	private boolean uploadSelected;
	private boolean wifiSelected;
	private boolean locationSelected;
	private boolean animationsSelected;
	private boolean activeHoursSelected;
	/**
	 * Theme code shown through Home.getThemeName and copied into Home.selectedTheme, which is the
	 * value saveSettings stores.
	 */
	private int themeCode;
	/**
	 * Spinner position loaded from "selectedTime" or the server's "location_access_time_code"; it
	 * must be a valid position in timeSpinner.
	 */
	private int timeIndex;
	/**
	 * Read from the "stolen" key, default "no"; launchLock sends INIT.PAGER for "no" and INIT.LOCK
	 * for any other value.
	 */
	private String stolenState;
	/**
	 * Starts as "noSim", is replaced by loadSettings with the stored "simInfo" (default "no"), and
	 * by saveSettings with the current SIM serial or "noSim".
	 */
	private String simSerial = "noSim";
	ContextThemeWrapper themeWrapper;
	/**
	 * Assigned in onCreate, which runs before every other method here that reads it.
	 */
	private SecurePreferences prefs;
	private RelativeLayout callsSelectLayout;
	private RelativeLayout appsSelectLayout;
	private RelativeLayout activeHoursSelectLayout;
	private Button startButton;
	private RelativeLayout themeMainLayout;
	private TextView themeTitle;
	private TextView locationTipView;
	private RelativeLayout locationServiceLayout;
	private SwitchCompat callsSwitch;
	private SwitchCompat appsSwitch;
    private SwitchCompat safeBrowserSwitch;
    private SwitchCompat safeVideosSwitch;
    private SwitchCompat whiteListSwitch;
	private SwitchCompat activeHoursSwitch;
	private SwitchCompat cameraSwitch;
	private SwitchCompat wifiSwitch;
	private SwitchCompat locationSwitch;
	private SwitchCompat uploadSwitch;
	private SwitchCompat animationSwitch;

	/**
	 * Shared by LauncherCheckTask and LaunchTask. Each onPreExecute creates it only when null, so
	 * a LaunchTask chained from LauncherCheckTask keeps the same spinner up. Whoever dismisses it
	 * resets it to null so the next task can show a new one.
	 */
	private ProgressDialog progressDialog;
	private Spinner timeSpinner;
	private ImageView logoImage;
	private TextView childText;
	/**
	 * Set when the start button showed the accessibility prompt; onResume then runs the admin
	 * check once and clears it.
	 */
	private boolean adminPromptPending = false;
    /**
     * Both warnings stay off until ChildSettingsTask has applied server values, so the setChecked
     * calls made while loading do not open dialogs.
     */
    private boolean warnOnWhitelistOff = false;
    private boolean warnOnSafeVideos = false;
	/**
	 * Re-enables the start button when any dialog here is dismissed with back or outside touch, so
	 * an abandoned check does not leave the button disabled.
	 */
	DialogInterface.OnCancelListener cancelListener;

	/**
	 * Needs prefs and every view from onCreateView, including timeSpinner. Defaults turn each
	 * feature on except Wi-Fi only and active hours. The setChecked calls fire the checked
	 * listeners attached in onCreateView.
	 */
	private void loadSettings() {
		callsSelected = prefs.getBoolean("isSelectedCalls", true);
		appsSelected = prefs.getBoolean("isSelectedApps", true);
		safeBrowserSelected = prefs.getBoolean("isSelectedSafeBrowser", true);
        safeVideosSelected = prefs.getBoolean("isSelectedSafeVideos", true);
        whiteListSelected = prefs.getBoolean("isSelectedWhiteList", true);
		cameraSelected = prefs.getBoolean("isSelectedCamera", true);
		uploadSelected = prefs.getBoolean("isSelectedUpload", true);
		wifiSelected = prefs.getBoolean("isSelectedWifi", false);
		locationSelected = prefs.getBoolean("isSelectedLocation", true);
		animationsSelected = prefs.getBoolean("isSelectedAnimations", true);
		activeHoursSelected = prefs.getBoolean("isSelectedActiveHours", false);
		themeCode = prefs.getInt("selectedTheme", AppConfig.defaultTheme);
		timeIndex = prefs.getInt("selectedTime", 0);
		stolenState = prefs.getString("stolen", "no");
		simSerial = prefs.getString("simInfo", "no");
		appsSwitch.setChecked(appsSelected);
		safeBrowserSwitch.setChecked(safeBrowserSelected);
        safeVideosSwitch.setChecked(safeVideosSelected);
        whiteListSwitch.setChecked(whiteListSelected);
		activeHoursSwitch.setChecked(activeHoursSelected);
		callsSwitch.setChecked(callsSelected);
		cameraSwitch.setChecked(cameraSelected);
		uploadSwitch.setChecked(uploadSelected);
		wifiSwitch.setChecked(wifiSelected);
		// setChecked invokes a listener only when the state changes, so an already unchecked
		// camera switch would not disable the dependent switches through its listener.
		if(!cameraSelected){
		    uploadSwitch.setEnabled(false);
		    wifiSwitch.setEnabled(false);
        }
        if(!safeBrowserSelected){
            whiteListSwitch.setEnabled(false);
        }
		animationSwitch.setChecked(animationsSelected);
		locationSwitch.setChecked(locationSelected);
		// timeIndex must be less than the spinner's item count.
		timeSpinner.setSelection(timeIndex, true);
		String currentTheme = Home.getThemeName(getActivity(), themeCode);
		themeTitle.setText(currentTheme);
		// Setting Home.selectedTheme here is what makes a later saveSettings store the loaded
		// theme.
		Home.selectedTheme = themeCode;
	}

	/**
	 * Stores the current switch states, the spinner position, Home.selectedTheme and the SIM
	 * serial, and commits synchronously. launchLock can call it from a LaunchTask background
	 * thread. ChildSettingsTask calls it on the main thread.
	 */
	private void saveSettings() {
		TelephonyManager tMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		int simMode = tMgr.getSimState();

		// Only an absent SIM gives "noSim"; every other state, including unknown or locked, asks
		// for the serial number.
		if (simMode == TelephonyManager.SIM_STATE_ABSENT) {
			Logger.logDebug("SIM", "SIM_STATE_ABSENT");
			simSerial = "noSim";
		} else {
			simSerial = tMgr.getSimSerialNumber();
			Logger.logDebug("SIM", "SIM PRESENT WITH SERIAL NUMBER:" + simSerial);

		}

		SecurePreferences.Editor editor = prefs.edit();
		editor.putBoolean("isSelectedCalls", callsSwitch.isChecked());
		editor.putBoolean("isSelectedApps", appsSwitch.isChecked());
		editor.putBoolean("isSelectedSafeBrowser", safeBrowserSwitch.isChecked());
        editor.putBoolean("isSelectedSafeVideos", safeVideosSwitch.isChecked());
        editor.putBoolean("isSelectedWhiteList", whiteListSwitch.isChecked());
		editor.putBoolean("isSelectedActiveHours", activeHoursSwitch.isChecked());
		editor.putBoolean("isSelectedCamera", cameraSwitch.isChecked());
		editor.putBoolean("isSelectedUpload", uploadSwitch.isChecked());
		editor.putBoolean("isSelectedWifi", wifiSwitch.isChecked());
		editor.putBoolean("isSelectedLocation", locationSwitch.isChecked());
		editor.putBoolean("isSelectedAnimations", animationSwitch.isChecked());
		editor.putInt("selectedTheme", Home.selectedTheme);
		Logger.logWarning("sim save",simSerial);
		editor.putString("simInfo", simSerial);
		editor.putInt("selectedTime", timeSpinner.getSelectedItemPosition());
		editor.commit();
	}
	
	boolean nextEnabled = true;
	/**
	 * Has no effect while the fragment is detached, so nextEnabled is left unchanged then. The log
	 * text is the same for both values.
	 */
	public void setNextEnabled(boolean value) {
		if(isAdded()) {
			Logger.logDebug("nextButton", "Enabled");
			startButton.setEnabled(value);
			nextEnabled = value;
		}
	}

	/**
	 * Builds the views and attaches their listeners. timeSpinner is looked up last, and
	 * loadSettings runs afterwards in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created once per instance, so a recreated view reuses the same listener.
		if (cancelListener == null) {
			cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setNextEnabled(true);
				}
			};
		}
		themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Vanilla);
		Logger.logWarning("Theme", "setTheme to MyAppTheme");
		View mLinearLayout = inflater.inflate(R.layout.main_cosmote_smile, null);
		callsSelectLayout = (RelativeLayout) mLinearLayout.findViewById(R.id.calls_select);
		appsSelectLayout = (RelativeLayout) mLinearLayout.findViewById(R.id.applications_select);
		activeHoursSelectLayout = (RelativeLayout) mLinearLayout.findViewById(R.id.active_hours_select);
		startButton = (Button) mLinearLayout.findViewById(R.id.btnStart);
		themeMainLayout = (RelativeLayout) mLinearLayout.findViewById(R.id.theme_main);
		themeTitle = (TextView) mLinearLayout.findViewById(R.id.theme_title);
		callsSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch1);
		appsSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch2);
		locationTipView = (TextView) mLinearLayout.findViewById(R.id.location_access_tip_textview);
		locationServiceLayout = (RelativeLayout) mLinearLayout.findViewById(R.id.location_select_service_layout);
		safeBrowserSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch_safe_browser);
        safeVideosSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch_safe_videos);
        whiteListSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch_safe_browser_whitelist);
		activeHoursSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch_active_hours);
		cameraSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch3);
		wifiSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch5);
		locationSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch6);
		uploadSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switch4);
		animationSwitch = (SwitchCompat) mLinearLayout.findViewById(R.id.switchAnimation);
		logoImage = (ImageView) mLinearLayout.findViewById(R.id.imageLogo);
        // After server settings are loaded, turning the whitelist off asks for confirmation. OK
        // keeps it off. Cancel sets it back on, which re-enters this listener with isChecked true
        // and does nothing.
        whiteListSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(!isChecked && warnOnWhitelistOff){
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(themeWrapper);
                    alertBuilder.setTitle(getActivity().getString(R.string.warn));
                    alertBuilder.setMessage(getActivity().getString(R.string.teens_mode_toggle_msg));
                    alertBuilder.setCancelable(true);
                    alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            buttonView.setChecked(true);
                        }
                    });
                    // Dismissing the warning without a button keeps the switch off and only
                    // re-enables the start button.
                    alertBuilder.setOnCancelListener(cancelListener);
                    alertBuilder.show();
                }
            }
        });

        // After server settings are loaded, turning safe videos on checks that the YouTube player
        // service is available. A recoverable problem shows the library's error dialog with
        // request code 1.
        safeVideosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked && warnOnSafeVideos){
                    com.google.android.youtube.player.YouTubeInitializationResult player = com.google.android.youtube.player.YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
                    if(player.isUserRecoverableError()) {
                        player.getErrorDialog(getActivity(), 1).show();
                    }
                }
            }
        });
		((Home) getActivity()).resetTouchMode();
		// Runs after locationServiceLayout and locationTipView have been found, since it writes to
		// both.
		updateLocationTip();
		locationTipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(myIntent);
			}
		});
		// Upload and Wi-Fi only can be changed only while the camera is on. Disabling them keeps
		// their checked state, and saveSettings still stores it.
		cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
				    uploadSwitch.setEnabled(true);
				    wifiSwitch.setEnabled(true);
                }else{
                    uploadSwitch.setEnabled(false);
                    wifiSwitch.setEnabled(false);

                }
			}
		});

        // The whitelist switch can only be changed while the safe browser is on.
        safeBrowserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    whiteListSwitch.setEnabled(true);
                } else {
                    whiteListSwitch.setEnabled(false);

                }
            }
        });
		callsSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With NO_HISTORY and EXCLUDE_FROM_RECENTS, the contacts screen is not kept in the
				// back stack or recent tasks once left.
				Intent mIntent = new Intent(getActivity().getApplicationContext(), ContActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(mIntent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		appsSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent (getActivity().getApplicationContext(), AppsActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(myIntent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		activeHoursSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the calls and apps screens, this one is started without the no-history
				// flags.
				Intent myIntent = new Intent (getActivity().getApplicationContext(), ActiveHoursManagerActivity.class);
				startActivity(myIntent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		themeMainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Home)getActivity()).closeMenu();
			}
		});
		// Starts the launch chain. If the accessibility prompt is shown, the admin check waits for
		// onResume. If admin setup is launched, the chain stops and the user taps start again.
		// Only with both in place does it go on to checkDialerSupport.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!PhoneUtils.showAccessibilityPromptIfOff(getActivity())){
                    if(!promptAdminIfNeeded()) {
                        checkDialerSupport();
                    }
				} else{
				    adminPromptPending = true;
                }
			}
		});
		
		Button logoutBtn = (Button) mLinearLayout.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logging out writes "no" to savedstate and clears savedchild, the empty name
				// being what the readers take as "no child saved".
				saveState("no");
				((Home)getActivity()).onStartupDone();
			}
		});
		
		TextView user_email = (TextView)
				mLinearLayout.findViewById(R.id.user_email);
		// Shows "no" when no user is stored.
		user_email.setText(getUserEmail());
		
		childText = (TextView)
				mLinearLayout.findViewById(R.id.child_text);

		childText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Home)getActivity()).showChildDialog(1, false);
			}
		});
		
		// Only a missing "savedchild" key yields "no" and leaves the child text untouched.
		String savedChild = getSavedChild();
		if(!"no".equals(savedChild)) {
			showSavedChild();
		}

		// Looked up after the listeners above, none of which use it while the view is being built.
		timeSpinner = (Spinner)mLinearLayout.findViewById(R.id.spinner1);
		
		return mLinearLayout;
	}

	/**
	 * Returns true only when it opened the admin setup screen, which tells the caller to stop the
	 * chain.
	 */
	private boolean promptAdminIfNeeded() {
        if (!((Home) getActivity()).isDeviceAdmin()) {
            Logger.logDebug("mAdminActive", "Launch the activity to have the user enable our admin.");
            Intent intent = new Intent(getActivity(), AdminSettingsHelper.class);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else
            return false;
    }

	/**
	 * Sorts the default number-dialer package into three cases. Exactly "android" means no default
	 * is chosen, and a dialog asks the user to pick one. A package containing "android" is stored
	 * and the chain goes on. Any other package is stored as a custom dialer and the chain goes on.
	 */
	private void checkDialerSupport() {
		if(PhoneUtils.hasTelephony(getActivity())) {
			Logger.logVerbose("hasTelephonySupport");
			// Disabled first so repeated taps cannot start a second chain while this one runs.
			setNextEnabled(false);
//			Setup the default dialer.
			
			final String defaultDialerPackage = PhoneUtils.getDefaultDialerPackage(getActivity());
			if("android".equals(defaultDialerPackage)) {
				Logger.logVerbose("CALLER", "No number dialer selected. Select default.");
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(themeWrapper);
				alertDialog
				.setTitle(getString(R.string.warn))
				.setMessage(
						R.string.error_no_default_number_dialer)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								((Home)getActivity()).promptUserForDialer(getActivity());
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						})
						.setIcon(PhoneUtils.getAlertIconResource(
								this.themeWrapper))
				.setOnCancelListener(cancelListener).show();
				// The dialog does not block, so the button is re-enabled while it is still open.
				// Picking a dialer does not resume the chain; the user taps start again.
				setNextEnabled(true);
			} else if(defaultDialerPackage.contains("android")) {
				Logger.logWarning("CALLER", "Android number dialer selected " + defaultDialerPackage);
				AppSettings.setDialerPackage(defaultDialerPackage);
				checkDefaultDialer();
				Logger.logVerbose("CALLER", PhoneUtils.getDefaultDialerPackage(getActivity()));

			} else {
				Logger.logInfo("CALLER", "Custom number dialer selected " + defaultDialerPackage);
				AppSettings.setDialerPackage(defaultDialerPackage);
				checkDefaultDialer();
				setNextEnabled(true);
			}
		} else {
			Logger.logVerbose("has no TelephonySupport");
			checkDefaultDialer();
		}
	}

	/**
	 * Same three-way split for the default phone package. "android" prompts the user to choose and
	 * stops the chain. A package containing "android" is stored and location is checked next. Any
	 * other package gets a warning naming the app twice. Yes opens that app's settings and stops.
	 * No accepts the package and continues.
	 */
	private void checkDefaultDialer() {
//		Setup the default dialer.
		final String defaultDialer = PhoneUtils.getDefaultPhonePackage(getActivity());
		if("android".equals(defaultDialer)) {
			Logger.logVerbose("CALLER", "No dialer selected. Select default.");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(themeWrapper);
			alertDialog
			.setTitle(getString(R.string.warn))
			.setMessage(
					R.string.error_no_default_dialer)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							PhoneUtils.startPhoneCall(getActivity());
							setNextEnabled(true);
						}
					})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							setNextEnabled(true);
						}
					})
					.setIcon(PhoneUtils.getAlertIconResource(
                            this.themeWrapper))
			.setOnCancelListener(cancelListener).show();

		} else if(defaultDialer.contains("android")) {
			Logger.logWarning("CALLER", "Android dialer selected " + defaultDialer);
			AppSettings.setPhonePackage(defaultDialer);
			// The start button stays disabled here; LauncherCheckTask re-enables it when it
			// finishes.
			checkLocationAndLaunch();
			Logger.logVerbose("CALLER phone", PhoneUtils.getDefaultPhonePackage(getActivity()));
		} else {
			Logger.logInfo("CALLER", "Custom dialer selected " + defaultDialer);
			final String phonePackage = defaultDialer;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(themeWrapper);
			alertDialog
			.setTitle(getString(R.string.warn))
			.setMessage(
					getString(R.string.warn_default_dialer)
							+ " "
							+ PhoneUtils.getAppDisplayName(
									defaultDialer, getActivity())
							+ ". "
							+ getString(R.string.warn_default_number_dialer_2)
							+ " "
							+ PhoneUtils.getAppDisplayName(
									defaultDialer, getActivity())
							+ " "
							+ getString(R.string.warn_default_dialer_3))
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							PhoneUtils.openAppSettings(getActivity(), phonePackage);
							setNextEnabled(true);
						}
					})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							AppSettings.setPhonePackage(phonePackage);
							setNextEnabled(true);
							checkLocationAndLaunch();
						}
					})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setOnCancelListener(cancelListener).show();
		}
	}

	/**
	 * Checks location only when locationSelected, the loaded value rather than the switch, is on
	 * and the network warning was not suppressed. State 3 launches directly. States 0, 1 and 2
	 * pick the dialog message, and any other state leaves the dialog without one.
	 */
	private void checkLocationAndLaunch() {
		boolean donotshowagain = prefs.getBoolean("donotshowagain_network", false);
		if (locationSelected && !donotshowagain) {
			int augmentedLocationState = PhoneUtils.getLocationProviderState(getActivity());
			if (augmentedLocationState == 3){//On
                (new LauncherCheckTask()).execute();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder (themeWrapper);
				View checkBoxView = LayoutInflater.from(themeWrapper).inflate(R.layout.checkbox, null);
				builder.setView(checkBoxView);
				final CheckBox skipshowagainCheckBox = (CheckBox) checkBoxView.findViewById(R.id.skip);
				builder.setTitle(R.string.location_enable_title);
				if(augmentedLocationState==0){
					builder.setMessage(R.string.location_disabled_msg);
				}
				else if(augmentedLocationState==1){
					builder.setMessage(R.string.location_gps_only_msg);
				}
				else if(augmentedLocationState==2){
					builder.setMessage(R.string.location_gps_only_network);
				}
				// Opening location settings does not launch; the user taps start again after
				// returning. Both buttons store the checkbox, so "don't show again" is kept
				// whichever is pressed.
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						Intent myIntent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
						boolean isnotShowAgainChecked = skipshowagainCheckBox
								.isChecked();
						saveBoolean("donotshowagain_network", isnotShowAgainChecked);
						setNextEnabled(true);
					}
				});
				builder.setNegativeButton(R.string.start_anyway,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						(new LauncherCheckTask()).execute();
						boolean isnotShowAgainChecked = skipshowagainCheckBox
								.isChecked();
						saveBoolean("donotshowagain_network", isnotShowAgainChecked);
						setNextEnabled(true);
					}
				});
				builder.setOnCancelListener(cancelListener);
				builder.show();
			}
		} else {
			(new LauncherCheckTask()).execute();
		}
	}


	@Override
	public void onResume() {
		updateLocationTip();
		Logger.logDebug("safe","check updated safebrowser and safevideos");
		boolean safeBrowser = prefs.getBoolean("isSelectedSafeBrowser", true);
		boolean safeVideos = prefs.getBoolean("isSelectedSafeVideos", true);
		if(safeBrowserSwitch!=null && safeVideosSwitch!=null){
			safeBrowserSwitch.setChecked(safeBrowser);
			safeVideosSwitch.setChecked(safeVideos);
		}
		// Runs the admin check deferred by the start button after the accessibility prompt, at
		// most once per prompt.
		if(adminPromptPending){
			promptAdminIfNeeded();
			adminPromptPending = false;
		}
		super.onResume();
	}

	/**
	 * Hides the tip when state is 3. Otherwise it shows the tip with a message for state 0, 1 or
	 * 2; any other state shows empty text.
	 */
	private void updateLocationTip() {
		int augmentedLocationState = PhoneUtils.getLocationProviderState(getActivity());
		if (augmentedLocationState == 3){//On
			locationServiceLayout.setVisibility(View.GONE);
		}
		else {
			locationServiceLayout.setVisibility(View.VISIBLE);
			locationServiceLayout.setBackgroundResource(R.drawable.main_header_selector_light);
			String mText = "";
			if(augmentedLocationState==0){
				mText = getString(R.string.location_tip_quick_disabled);
			}
			else if(augmentedLocationState==1){
				mText = getString(R.string.location_tip_quick_gps);
			}
			else if(augmentedLocationState==2){
				mText = getString(R.string.location_tip_quick_network);
			}
			locationTipView.setText(mText);
		}
	}
	/**
	 * Buttons appear only for the flags given. The network and GPS buttons only open settings
	 * screens. The negative button continues the launch: through showHelpDialog(true) when
	 * isHaveHelp is set, otherwise straight to LaunchTask(false, true).
	 */
	private void showLocationDialog(boolean enableBtn_GPS, boolean enableBtn_Network, int tipMsgResouceID, final boolean isHaveHelp) {
		AlertDialog.Builder builder = new AlertDialog.Builder (themeWrapper);
		if(enableBtn_Network){
			builder.setPositiveButton(R.string.btn_netword, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					Intent intent = new Intent (getActivity(), DataSettingsActivity.class);
					startActivity(intent);
				}
			});
		}
		if(enableBtn_GPS){
			builder.setNeutralButton(R.string.btn_gps,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					Intent myIntent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
		}
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				if(isHaveHelp){
					showHelpDialog(true);
				} else{
					Logger.logDebug("launchAsync", "launchAsync from SettingsDialog");
					(new LaunchTask(false, true)).execute();
				}
			}
		});
		builder.setMessage(tipMsgResouceID);
		builder.setTitle(R.string.action_settings);
		AlertDialog alert = builder.create();
		alert.setOnCancelListener(cancelListener);
		alert.show();
	}
	/**
	 * Shown from onViewCreated when USB debugging is on. If starting the developer settings screen
	 * throws, the catch skips saving the checkbox, so the dialog can appear again.
	 */
	private void showDeveloperSettingsDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(themeWrapper);
		View checkBoxView = LayoutInflater.from(themeWrapper).inflate(R.layout.checkbox, null);
		dialog.setView(checkBoxView);
		final CheckBox skipshowagainCheckBox = (CheckBox) checkBoxView.findViewById(R.id.skip);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				try{
					Intent intent = new Intent ("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
					startActivityForResult (intent, 0);
					boolean isnotShowAgainChecked = skipshowagainCheckBox
							.isChecked();
					saveBoolean("donotshowagain", isnotShowAgainChecked);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				boolean isnotShowAgainChecked = skipshowagainCheckBox
						.isChecked();
				saveBoolean("donotshowagain", isnotShowAgainChecked);
			}
		});
		dialog.setMessage(getString(R.string.usb_deb, getString(R.string.app_name)));
		dialog.setTitle(R.string.warn);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert = dialog.create();
		alert.setOnCancelListener(cancelListener);
		alert.show();
	}

	/**
	 * Decides the next step from the network state and the home launcher package. The 404 returns
	 * after each isAdded check end in the final else of onPostExecute, which only closes the
	 * spinner. Example: another app is the launcher and the device is offline, giving 3, which
	 * shows the network-only settings dialog with help.
	 */
	private class LauncherCheckTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			if(!isAdded()) {
				return 404;
			}
			boolean connected = ((Home)getActivity()).isNetworkConnected();

			if(!isAdded()) {
				return 404;
			}
			String launcherName = PhoneUtils.getLauncherPackageName(getActivity());
			Logger.logDebug("Launcher", launcherName);
			if(!isAdded()) {
				return 404;
			}
			if(launcherName.equals(getActivity().getPackageName())) {
				// This app as launcher gives 0 (online, launch now) or 7 (offline, settings dialog
				// without help); another launcher gives 4 (online, help dialog) or 3.
				return connected ? 0 : 7;
			} else {
				return connected ? 4 : 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Result 0 keeps the spinner open; LaunchTask's onPreExecute sees it non-null and its
			// onPostExecute dismisses it.
			if (result == 0) {
				(new LaunchTask(false, true)).execute();
			} else if (result == 1) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showLocationDialog(true, true, R.string.msg_all, true);
			} else if (result == 2) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showLocationDialog(true, false, R.string.msg_gps, true);
			} else if (result == 3) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showLocationDialog(false, true, R.string.msg_netword, true);
			} else if (result == 4) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showHelpDialog(true);
			} else if (result == 5) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showLocationDialog(true, true, R.string.msg_all, false);
			} else if (result == 6) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showLocationDialog(true, false, R.string.msg_gps, false);
			} else if (result == 7) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showLocationDialog(false, true, R.string.msg_netword, false);
			} else {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			// Re-enables the start button for every result, including the detached case.
			setNextEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created only when no spinner is open, and made non-cancelable so the user cannot
			// leave it while the checks run.
			if(progressDialog == null) {
				progressDialog = ProgressDialog.show(themeWrapper, "", getString(R.string.loading), true);
				progressDialog.setCancelable(false);
			}
		}

	}

	/**
	 * reloadSettings becomes launchLock's show argument and resetLock its saveSession argument.
	 * With both false, from onViewCreated when already locked, the stored settings are reloaded
	 * instead of saved before the broadcast.
	 */
	private class LaunchTask extends AsyncTask<Void, Void, Void>{
		boolean reloadSettings;
		boolean resetLock;
		public LaunchTask(boolean reloadSettings, boolean resetLock) {
			this.reloadSettings = reloadSettings;
			this.resetLock = resetLock;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Logger.logDebug("launchAsync", "launchAsync in progress..");
			launchLock(reloadSettings, resetLock);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.logDebug("launchAsync", "launchAsync in onPostExecute..");
			super.onPostExecute(result);
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Marks the session as saved after every launch, whichever arguments were used.
			Home.sessionSaved = true;
		}

		@Override
		protected void onPreExecute() {
			Logger.logDebug("launchAsync", "launchAsync in onPreExecute..");
			super.onPreExecute();
			if(progressDialog == null) {
				progressDialog = ProgressDialog.show(themeWrapper, "", getString(R.string.loading), true);
				progressDialog.setCancelable(false);
			}

		}
	}
	private void showSavedChild() {
		childText.setText(getSavedChild());
	}
	public static ChildSettingsFragment newInstance() {
		ChildSettingsFragment fragment = new ChildSettingsFragment();
		   return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView and onViewCreated, which both read prefs.
		prefs = MainApplication.getInstance().getPreferences();
	}

	/**
	 * Runs after onCreateView, so loadSettings finds every view. A stored "locked" of "yes"
	 * relaunches at once without saving. Otherwise an enabled USB debugging setting (ADB_ENABLED
	 * equal to 1) shows the warning unless it was suppressed. Server settings are fetched only
	 * when the device is online.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		animateLogo();
		loadSettings();
		Logger.logDebug("LOCKED", prefs.getString("locked", "no"));
		if("yes".equals(prefs.getString("locked", "no"))) {
			(new LaunchTask(false, false)).execute();
		}
		else {
			int adbEnabled = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
			if (adbEnabled == 1 && !prefs.getBoolean("donotshowagain", false)) {
				showDeveloperSettingsDialog();
			}
		}
		if(NetworkUtils.isConnected(getActivity())){
			new ChildSettingsTask().execute();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Slides the logo down from -30 to 0 while fading it from transparent to opaque over 500 ms,
	 * using the NineOldAndroids animators.
	 */
	private void animateLogo(){
		com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
		set.playTogether(
				com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoImage, "translationY", -30f, 0f),
				com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoImage, "alpha", 0f, 1f)
		);
		set.setInterpolator(new DecelerateInterpolator());
		set.setDuration(500L).start();
	}


	/**
	 * commit writes synchronously, so the value is stored before the calling dialog handler
	 * continues.
	 */
	private void saveBoolean(String key, boolean value) {
		SecurePreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	/**
	 * Despite its parameter name, the argument is stored as the value of "savedstate"; "savedchild"
	 * is cleared.
	 */
	private void saveState(String key) {
		SecurePreferences.Editor editor = prefs.edit();
		editor.putString("savedstate", key);
		editor.putString("savedchild", "");
		editor.commit();
	}

	private String getUserEmail() {
		return prefs.getString("user", "no");
	}

	/**
	 * Returns "no" only when the key is absent; an empty stored name is returned as is.
	 */
	private String getSavedChild() {
		return prefs.getString("savedchild", "no");
	}

	/**
	 * When suppressed, it launches directly. Otherwise the dialog has only OK, so back or outside
	 * touch just re-enables the start button without launching. Versions above
	 * ICE_CREAM_SANDWICH_MR1 (API 15) get the prelaunch text, older ones prelaunch_old, both
	 * filled with the app name twice.
	 */
	private void showHelpDialog(final boolean reloadSettings) {
		boolean donotshowagain = prefs.getBoolean("donotshowagain_help", false);
		if (donotshowagain) {
			(new LaunchTask(reloadSettings, true)).execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
			View checkBoxView = LayoutInflater.from(themeWrapper).inflate(R.layout.checkbox, null);
			builder.setView(checkBoxView);
			final CheckBox skipshowagainCheckBox = (CheckBox) checkBoxView.findViewById(R.id.skip);
			skipshowagainCheckBox.setTextColor(Color.parseColor("#ffffff"));
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					(new LaunchTask(reloadSettings, true)).execute();
					boolean isnotShowAgainChecked = skipshowagainCheckBox
							.isChecked();
					saveBoolean("donotshowagain_help", isnotShowAgainChecked);
				}
			});
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				builder.setMessage(getString(R.string.prelaunch, getString(R.string.app_name), getString(R.string.app_name)));
			} else {
				builder.setMessage(getString(R.string.prelaunch_old, getString(R.string.app_name), getString(R.string.app_name)));
			}
			builder.setTitle(R.string.help);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			AlertDialog alert = builder.create();
			alert.setOnCancelListener(cancelListener);
			alert.show();
		}
	}

	/**
	 * Saves or reloads settings, computes the time limit, starts the server sync and broadcasts
	 * the "LOCK" intent built from the switches. It runs inside LaunchTask.doInBackground, while
	 * onViewCreated's locked path uses runOnUiThread only for loadSettings.
	 */
	private void launchLock(boolean show, boolean saveSession) {
		if (show || saveSession) {
			saveSettings();
		}
		else {
			// Runs on the LaunchTask's thread, so the switches are set on the main thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					loadSettings();
				}
			});
		}
		// The time limit comes from the spinner position mapped through AppConfig.intervalOptions. Any
		// failure, such as a position outside the array, uses entry 0.
		int selectedTimeLimit = 0;
		try {
			// For example spinner position 2 gives intervalOptions[2]; a turned-off location
			// switch then replaces any value with 0.
			selectedTimeLimit = AppConfig.intervalOptions[timeSpinner.getSelectedItemPosition()];
		} catch (Exception e) {
			selectedTimeLimit = AppConfig.intervalOptions[0];
		}
		if(!locationSwitch.isChecked()) {
			selectedTimeLimit = 0;
		}
		Intent intent = new Intent ("LOCK");
		(new SyncSettingsTask(
						activeHoursSwitch.isChecked(),
                        safeBrowserSwitch.isChecked(),
						safeVideosSwitch.isChecked(),
						whiteListSwitch.isChecked(),
						locationSwitch.isChecked(),
                        timeSpinner.getSelectedItemPosition(),
                        Home.selectedTheme,
                        getSettings().getSavedGender(),
                        getSettings().getSavedDateOfBirth(),
                        prefs.getString("savedchildid", "-1"),
                        String.valueOf(getSettings().getUserId()),
						getActivity())
        ).execute(new String[0]);
		// Apps, calls and camera travel only in the broadcast; SyncSettingsTask receives none of
		// them.
		if(!appsSwitch.isChecked()) {
			intent.putExtra("isAppsEnabled", false);
		} else {
			intent.putExtra("isAppsEnabled", true);
		}
		if(!callsSwitch.isChecked()) {
			intent.putExtra("isCallsEnabled", false);
		} else {
			intent.putExtra("isCallsEnabled", true);
		}
		if(!cameraSwitch.isChecked()) {
			intent.putExtra("isCameraEnabled", false);
		} else {
			intent.putExtra("isCameraEnabled", true);
		}
		intent.putExtra("time", selectedTimeLimit);
		intent.putExtra("show", show);
		// These Home and AppConfig flags are only ever switched one way here, as the wizard and the
		// child screen do, never reset to the other value. A later launch with the opposite setting
		// leaves the earlier value in place.
		if(uploadSwitch.isChecked()) {
			((Home)getActivity()).photoUploadOn = true;
		}
		if(wifiSwitch.isChecked()) {
			((Home)getActivity()).wifiOnly = true;
		}
		if(!animationSwitch.isChecked()) {
			Home.animationsOn = false;
		}
		if(!safeBrowserSwitch.isChecked()) {
			AppConfig.safeBrowserEnabled = false;
		}
		if(!safeVideosSwitch.isChecked()) {
			AppConfig.safeVideosEnabled = false;
		}
		// stolenState comes from loadSettings only. With "no", the pager opens on page 0 when
		// calls are off and page 1 when they are on.
		if("no".equals(stolenState)) {
			intent.putExtra("action", "INIT.PAGER");
			if(!callsSwitch.isChecked()) {
				intent.putExtra("page", 0);
			} else {
				intent.putExtra("page", 1);
			}
		} else {
			intent.putExtra("action", "INIT.LOCK");
		}
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Fetches the child's settings from the server and, on success, applies them to the switches,
	 * theme and spinner, then saves them. doInBackground returns 7 for any failure and null
	 * otherwise, and onPostExecute branches on that.
	 */
	private class ChildSettingsTask extends AsyncTask<Void, Void, Integer>{
        private JsonObject responseJson = new JsonObject();
		@Override
		protected Integer doInBackground(Void... params) {
			Logger.logDebug("GetChildSettings", "GetChildSettings in progress..");
			try {
                // The request body is this map as JSON, encrypted with CipherUtil and sent as the
                // "json" form parameter; device_type is always 1.
                Map<String, String> jsonMap = new HashMap<String, String>();
                jsonMap.put("userid", String.valueOf(getSettings().getUserId()));
                jsonMap.put("childid", String.valueOf(getSettings().getChildId()));
                jsonMap.put("app_version", String.valueOf(getVersionCode()));
                jsonMap.put("device_type", String.valueOf(1));
                jsonMap.put("action", "get_child_settings");
                String json = new GsonBuilder().create().toJson(jsonMap, Map.class);
                Logger.logDebug("GetChildSettings", json);
                // The request blocks on get() because doInBackground already runs off the UI
                // thread. Any failure returns 7, as a server error does, so the switches stay.
                responseJson = Ion.with(getActivity()).load(AppConfig.serviceUrl("https://service.example/action_manager.asp"))
                        .setBodyParameter("json", CipherUtil.encrypt(json)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                Logger.logDebug("Ion", "Done with getting settings");
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                if (result != null) {
                                    result.toString();
                                }
                            }
                        }).get();

            } catch (InterruptedException e) {
                e.printStackTrace();
                return 7;
            } catch (ExecutionException e) {
                e.printStackTrace();
                return 7;
            } catch (Exception e) {
                e.printStackTrace();
                return 7;
            }
            // Only this exact error text counts as failure; any other response, including one with
            // a different "error" value, is applied as settings.
            if(responseJson!=null && responseJson.has("error") && "get_child_settings failed".equals(responseJson.get("error").getAsString())) {
                Logger.logWarning("GetChildSettings", responseJson.toString());
                return 7;
            } else if(responseJson!=null){
                Logger.logWarning("GetChildSettings", responseJson.toString());
            }
            return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Logger.logDebug("GetChildSettings", "GetChildSettings in onPostExecute..");
			// On failure only a toast is shown, and only while attached; the switches keep their
			// local values and the warnings stay off.
			if(result!=null && result.intValue()==7) {
				if(isAdded()) {
					Toast.makeText(getActivity(), "Get child settings failed", Toast.LENGTH_LONG).show();
				}
			} else{
				super.onPostExecute(result);
                try {
                    // Missing keys mean off or 0, so a reply lacking a field turns that feature
                    // off. Example: {"safebrowser":1} sets safe browser on, the other four
                    // switches off, theme code 0 and time index 0.
                    safeBrowserSelected = responseJson.has("safebrowser") && responseJson.get("safebrowser").getAsInt()==1;
                    safeVideosSelected = responseJson.has("safevideos") && responseJson.get("safevideos").getAsInt()==1;
                    whiteListSelected = responseJson.has("whitelist") && responseJson.get("whitelist").getAsInt()==1;
                    locationSelected = responseJson.has("location_access") && responseJson.get("location_access").getAsInt()==1;
                    activeHoursSelected = responseJson.has("inactive_hours") && responseJson.get("inactive_hours").getAsInt()==1;
                    themeCode = responseJson.has("application_theme_code") ? responseJson.get("application_theme_code").getAsInt() : 0;
                    timeIndex = responseJson.has("location_access_time_code") ? responseJson.get("location_access_time_code").getAsInt() : 0;
                    safeBrowserSwitch.setChecked(safeBrowserSelected);
                    safeVideosSwitch.setChecked(safeVideosSelected);
                    whiteListSwitch.setChecked(whiteListSelected);
                    activeHoursSwitch.setChecked(activeHoursSelected);
                    // Turning safe browser off through setChecked also fires its listener, which
                    // disables the whitelist switch; this covers the case where the switch was
                    // already off and the listener did not fire.
                    if(!safeBrowserSelected){
                        whiteListSwitch.setEnabled(false);
                    }
                    locationSwitch.setChecked(locationSelected);

                    timeSpinner.setSelection(timeIndex, true);
                    String currentTheme = "Default";
                    // A null from getThemeName's work leaves "Default" as the shown name.
                    try{
                        currentTheme = Home.getThemeName(getActivity(), themeCode);
                    } catch(NullPointerException e) {
                        // keep the default theme name
                    }

                    themeTitle.setText(currentTheme);
                    Home.selectedTheme = themeCode;
                    // Stores the server values along with the current calls, apps, camera, upload,
                    // Wi-Fi and animation switches, which the server does not send.
                    saveSettings();
                    // From here on, user toggles of whitelist off and safe videos on show their
                    // dialogs.
                    warnOnWhitelistOff = true;
                    warnOnSafeVideos = true;
                } catch (Exception e){
                    e.printStackTrace();
                }

			}
		}

		@Override
		protected void onPreExecute() {
			Logger.logDebug("GetChildSettings", "GetChildSettings in onPreExecute..");
			super.onPreExecute();

		}
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}	
}
