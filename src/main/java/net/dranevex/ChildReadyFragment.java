/*
 * Runs the last screen before child mode starts. It shows the saved child name, and when the main
 * button is pressed it walks the user through a chain of checks that ends in the lock broadcast.
 * The chain runs from the accessibility and device-admin checks through checkCallerDialer,
 * checkDefaultDialer, checkLocationSetting and NetworkCheckTask to LaunchTask, which calls
 * sendLockBroadcast. Each step either moves on or stops at a dialog whose buttons resume or end
 * the chain. Next is disabled while a check runs and re-enabled by dialog buttons, the shared
 * cancelListener or the end of the network check, and both tasks share one progressDialog field.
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
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.securepreferences.SecurePreferences;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.utils.AdminSettingsHelper;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.ThemeConfig;

public class ChildReadyFragment extends ItemListFragment {
    /**
     * Feature selections read from the preferences by loadData; sendLockBroadcast turns them into
     * intent extras and static flags.
     */
    boolean callsSelected, appsSelected, cameraSelected;
    boolean uploadSelected, wifiSelected, locationSelected, animationsSelected, activeHoursSelected, safeBrowserSelected,
            safeVideosSelected, whiteListSelected;
    /**
     * selectedTheme is copied into Home.selectedTheme; selectedTime indexes
     * AppConfig.intervalOptions, and sendLockBroadcast falls back to index 0 when that lookup
     * throws.
     */
    int selectedTheme, selectedTime;
    /**
     * Null or "no" makes sendLockBroadcast send the pager action; any other value sends the lock
     * action.
     */
    String stolenStatus;
    TextView childText;
    TextView subDesc;
    SecurePreferences prefs;
    /**
     * Shared by NetworkCheckTask and LaunchTask: each task creates it only when null, and it is
     * set back to null after dismissing, so a chain that goes from the network check straight into
     * the launch keeps one dialog on screen.
     */
    ProgressDialog progressDialog;
    /**
     * loadData replaces this initial value with the stored one, and sendLockBroadcast refreshes
     * and stores it again.
     */
    String simInfo = "noSim";
    /**
     * Built once in onCreateView and set on every dialog of the check chain, so cancelling any of
     * them re-enables Next.
     */
    DialogInterface.OnCancelListener cancelListener;
    private Button nextButton;
    private Button settingsButton;
    private TextView setupLabel;
    /**
     * Set when the accessibility prompt was shown instead of the admin check; onResume runs the
     * admin check once the user comes back.
     */
    private boolean pendingAdminCheck = false;
    boolean updateChildList;
    boolean nextEnabled = true;
    private ContextThemeWrapper themeWrapper;

    /**
     * Stores the flag in the arguments so it survives recreation; onCreate reads it back, so a
     * fragment created without this factory has null arguments there.
     */
    public static ChildReadyFragment newInstance(boolean updateChildList) {
        ChildReadyFragment myFragment = new ChildReadyFragment();
        Bundle args = new Bundle(1);
        args.putBoolean("update_child_list", updateChildList);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate and needs the Bundle set by newInstance.
        updateChildList = getArguments().getBoolean("update_child_list");
        super.onCreate(savedInstanceState);
    }

    /**
     * Touches nextButton, so it may only run after onCreateView has bound the views; every dialog
     * and task that calls it relies on that.
     */
    public void setNextEnabled(boolean enabled) {
        Logger.logDebug("nextButton", "Enabled");
        nextButton.setEnabled(enabled);
        nextEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logWarning("Theme", "setTheme to MyAppTheme");
        // The null check keeps the same listener instance across view recreation, so all dialogs
        // share it.
        if (cancelListener == null) {
            cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    setNextEnabled(true);
                }
            };
        }
        // The dialogs of this fragment are built with this themed context.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Vanilla);
        // prefs must be set before loadData runs below, since loadData reads every selection from
        // it.
        prefs = MainApplication.getInstance().getPreferences();
        View view = inflater.inflate(R.layout.activity_child_ready_cosmote, container, false);
        nextButton = (Button) view.findViewById(R.id.button);
        settingsButton = (Button) view.findViewById(R.id.buttonSettings);
        setupLabel = (TextView) view.findViewById(R.id.button3);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order of checks: the accessibility prompt comes first, with the admin check
                // deferred to onResume, then the device admin, and only with both in place does
                // the dialer check chain start.
                if (PhoneUtils.showAccessibilityPromptIfOff(getActivity())) {
                    pendingAdminCheck = true;
                } else if (ensureAdminActive()) {
                    // The admin settings screen was launched; the user presses Next again after
                    // coming back.
                    return;
                } else {
                    checkCallerDialer();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThemeConfig.openConfigButton(getActivity());
            }
        });
        // Each cast to Home in this class assumes the fragment is hosted by the Home activity.
        setupLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Home) getActivity()).startWizard(false, "mEasySetup.setOnClickListener");
            }
        });
        // Loads the selections before the labels are filled and before any click can start the
        // chain that reads them.
        loadData();
        childText = (TextView) view.findViewById(R.id.child_text);
        subDesc = (TextView) view.findViewById(R.id.sub_desc);
        // An empty saved name leaves the texts from the layout in place.
        if (getSettings().getSavedChild().length() > 0) {
            childText.setText(getSettings().getSavedChild());
            subDesc.setText(getString(R.string.user_sub) + " " + getSettings().getSavedChild());
        }
        childText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Home) getActivity()).showChildDialog(1, false);
            }
        });
        int id = R.id.imageLogo_login;
        ImageView im = (ImageView) view.findViewById(id);
        im.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // HONEYCOMB is API 11; both branches make the same call and differ only in the style
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TextView tv = (TextView) view.findViewById(R.id.child_text);
            int appearance = R.style.WizardPageTitle_cosmote;
            tv.setTextAppearance(getActivity(), appearance);

        } else {
            TextView tv = (TextView) view.findViewById(R.id.child_text);
            int appearance = R.style.WizardPageTitle_support_comsmote;
            tv.setTextAppearance(getActivity(), appearance);
        }

        // The locked UI appears only when the activity reports locked and the service is running;
        // if either is false the start UI is shown.
        if (((Home) getActivity()).isLocked() && KidsService.isRunning()) {
            showLockedUI();
        } else {
            showUnlockedUI();
        }

        return view;
    }

    /**
     * Returns true when it had to launch the admin screen, which tells the click handler to stop;
     * false means the device admin is already active.
     */
    private boolean ensureAdminActive() {
        if (!((Home) getActivity()).isDeviceAdmin()) {
            Logger.logDebug("mAdminActive", "Launch the activity to have the user enable our admin.");
            startActivity(new Intent(getActivity(), AdminSettingsHelper.class));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }
        return false;
    }

    /**
     * Checks the device admin again when the user comes back after the accessibility prompt.
     */
    @Override
    public void onResume() {
        Logger.logDebug("lockedUI RESUME");
        if (pendingAdminCheck) {
            ensureAdminActive();
            // Cleared after one check so later resumes, such as returning from a settings screen
            // opened by the chain, do not relaunch the admin screen.
            pendingAdminCheck = false;
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // childText is bound in onCreateView, which runs before this, so it is non-null here; the
        // image animates over 500 ms and the name over 1000 ms.
        animateIn(view.findViewById(R.id.imageView), 500);
        animateIn(childText, 1000);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * First link of the check chain. Without telephony it goes straight to checkDefaultDialer;
     * with telephony it disables Next and sorts the default number dialer package into three
     * cases.
     */
    private void checkCallerDialer() {
        if (PhoneUtils.hasTelephony(getActivity())) {
            Logger.logVerbose("hasTelephonySupport");
            setNextEnabled(false);
            final String dialerPackage = PhoneUtils.getDefaultDialerPackage(getActivity());
            // A package of exactly "android" is handled as no default chosen: the dialog's Yes
            // asks Home to prompt for a dialer, and the chain stops there until Next is pressed
            // again.
            if ("android".equals(dialerPackage)) {
                Logger.logVerbose("CALLER", "No number dialer selected. Select default.");
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
                builder.setTitle(getString(R.string.warn)).setMessage(R.string.error_no_default_number_dialer)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ((Home) getActivity()).promptUserForDialer(getActivity());
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setIcon(PhoneUtils.getAlertIconResource(themeWrapper)).setOnCancelListener(cancelListener);
                builder.show();
                setNextEnabled(true);
            } else if (dialerPackage.contains("android")) {
                // Any other package containing "android", for example "com.android.dialer", is
                // stored and the chain goes on; a third-party package takes the branch below and
                // is stored the same way.
                Logger.logWarning("CALLER", "Android number dialer selected " + dialerPackage);

                AppSettings.setDialerPackage(dialerPackage);
                checkDefaultDialer();
                Logger.logVerbose("CALLER", PhoneUtils.getDefaultDialerPackage(getActivity()));
            } else {
                Logger.logInfo("CALLER", "Custom number dialer selected " + dialerPackage);
                Logger.logInfo("CALLER", "Custom number dialer selected " + dialerPackage);
                AppSettings.setDialerPackage(dialerPackage);
                checkDefaultDialer();
                setNextEnabled(true);
            }
        } else {
            Logger.logVerbose("has no TelephonySupport");
            checkDefaultDialer();
        }
    }

    /**
     * Second link, with the same three-way split on the default phone package. Only the stock-like
     * case and the No answer in the custom-app dialog continue to checkLocationSetting; the other
     * buttons end the chain after re-enabling Next.
     */
    private void checkDefaultDialer() {
        final String phonePackage = PhoneUtils.getDefaultPhonePackage(getActivity());
        if ("android".equals(phonePackage)) {
            Logger.logVerbose("CALLER", "No dialer selected. Select default.");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
            builder.setTitle(getString(R.string.warn)).setMessage(R.string.error_no_default_dialer)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            PhoneUtils.promptDefaultPhoneApp(getActivity());
                            setNextEnabled(true);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    setNextEnabled(true);
                }
            }).setIcon(PhoneUtils.getAlertIconResource(themeWrapper)).setOnCancelListener(cancelListener);
            builder.show();
        } else if (phonePackage.contains("android")) {
            Logger.logWarning("CALLER", "Android dialer selected " + phonePackage);
            AppSettings.setPhonePackage(phonePackage);
            checkLocationSetting();
            Logger.logVerbose("CALLER phone", PhoneUtils.getDefaultPhonePackage(getActivity()));
        } else {
            Logger.logInfo("CALLER", "Custom dialer selected " + phonePackage);
            AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
            builder.setTitle(getString(R.string.warn))
                    .setMessage(getString(R.string.warn_default_dialer) + " "
                            + PhoneUtils.getAppDisplayName(phonePackage, getActivity()) + ". "
                            + getString(R.string.warn_default_number_dialer_2) + " "
                            + PhoneUtils.getAppDisplayName(phonePackage, getActivity())
                            + " " + getString(R.string.warn_default_dialer_3))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the settings page of that app and stops the chain; the user
                            // presses Next again after coming back.
                            PhoneUtils.openAppSettings(getActivity(), phonePackage);
                            setNextEnabled(true);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // No keeps the third-party app as the phone package and continues with the
                    // location check.
                    AppSettings.setPhonePackage(phonePackage);
                    checkLocationSetting();
                    setNextEnabled(true);
                }
            }).setIcon(PhoneUtils.getAlertIconResource(themeWrapper)).setOnCancelListener(cancelListener);
            builder.show();
        }

    }

    /**
     * When location is selected and the user has not chosen to skip the warning, asks the user
     * to enable the location providers; otherwise goes on with the network and launcher check.
     */
    private void checkLocationSetting() {
        // Once the "do not show again" box has been ticked, the location dialog is skipped even
        // when providers are off.
        boolean networkDone = prefs.getBoolean("donotshowagain_network", false);
        if (locationSelected && !networkDone) {
            int hasLocation = PhoneUtils.getLocationProviderState(getActivity());
            // State 3 goes straight to the network check; 0, 1 and 2 each pick a message for the
            // same dialog, and any other value shows it without a message.
            if (hasLocation == 3) {
                new NetworkCheckTask().execute();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
                LayoutInflater dialogInflater = LayoutInflater.from(themeWrapper);
                View v = dialogInflater.inflate(R.layout.checkbox, null);
                builder.setView(v);
                final CheckBox skip = (CheckBox) v.findViewById(R.id.skip);
                builder.setTitle(R.string.location_enable_title);
                if (hasLocation == 0)
                    builder.setMessage(R.string.location_disabled_msg);
                else if (hasLocation == 1)
                    builder.setMessage(R.string.location_gps_only_msg);
                else if (hasLocation == 2)
                    builder.setMessage(R.string.location_gps_only_network);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog can outlive the fragment's attachment, and startActivity
                        // needs an activity, so nothing happens once it is detached.
                        if (getActivity() != null) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Going to the location settings does not continue the chain; Next is
                            // re-enabled so the user starts again after coming back.
                            startActivity(intent);
                            boolean remember = skip.isChecked();
                            savePreference("donotshowagain_network", remember);
                            setNextEnabled(true);
                        }
                    }
                });
                builder.setNegativeButton(R.string.start_anyway, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() != null) {
                            // Start anyway continues the chain without the providers, and the
                            // checkbox decides whether the warning appears again.
                            new NetworkCheckTask().execute();
                            boolean remember = false;
                            if (skip.isChecked()) {
                                remember = true;
                            }
                            savePreference("donotshowagain_network", remember);
                            setNextEnabled(true);
                        }
                    }
                });
                builder.setOnCancelListener(cancelListener);
                builder.show();
            }
        } else {
            // Location is not selected or the warning was turned off, so the chain goes straight
            // to the network check.
            new NetworkCheckTask().execute();
        }
    }

    /**
     * On a first run the defaults apply: every feature on except Wi-Fi only and active hours,
     * theme AppConfig.defaultTheme, interval index 0 and stolen status "no".
     */
    public void loadData() {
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
        selectedTheme = prefs.getInt("selectedTheme", AppConfig.defaultTheme);
        selectedTime = prefs.getInt("selectedTime", 0);
        stolenStatus = prefs.getString("stolen", "no");
        simInfo = prefs.getString("simInfo", "no");
        // Copies the theme into a static field on Home as well as this fragment's field.
        Home.selectedTheme = selectedTheme;
        Logger.logVerbose("Config (loadData)", "calls:" + callsSelected + ", id:" + getSettings().getUserId()
                + ", isSelectedSafeBrowser:" + safeBrowserSelected);
    }

    /**
     * Slides the view 30 px down into place while fading it in.
     */
    public void animateIn(View v, int delay) {
        animateView(v, delay, 30);
    }

    /**
     * delay goes to setDuration, so it sets how long the animation runs; for example
     * animateView(v, 500, 30) moves translationY from -30 to 0 and alpha from 0 to 1 together over
     * 500 ms, slowing towards the end.
     */
    public void animateView(View v, int delay, int height) {
        com.nineoldandroids.animation.AnimatorSet animSet = new com.nineoldandroids.animation.AnimatorSet();
        animSet.playTogether(com.nineoldandroids.animation.ObjectAnimator.ofFloat(v, "translationY", new float[]{-height, 0}), com.nineoldandroids.animation.ObjectAnimator.ofFloat(v, "alpha", new float[]{0f, 1f}));
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(delay).start();
    }

    /**
     * Shows a dialog with buttons leading to the network and/or location settings.
     * 
     * @param gps if true, adds a button which opens the location settings
     * @param netword if true, adds a button which opens the network settings
     * @param message the message resource to show
     * @param showHelp if true, the negative button shows the help dialog, otherwise it starts
     *            the launch task directly
     */
    public void showSettingsDialog(final boolean gps, final boolean netword, final int message, final boolean showHelp) {
        // Either settings button may be left out; the negative button is always added and is the
        // only one that continues towards the launch.
        AlertDialog.Builder safeDialog = new AlertDialog.Builder(themeWrapper);
        if (netword) {
            safeDialog.setPositiveButton(R.string.btn_netword, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent netIntent = new Intent(getActivity(), DataSettingsActivity.class);
                    startActivity(netIntent);
                }
            });
        }
        if (gps) {
            safeDialog.setNeutralButton(R.string.btn_gps, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });

        }
        safeDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With showHelp true the chain goes through the help dialog with lockFirst true,
                // so the launch sends show=true; with false it launches directly with show=false.
                if (showHelp)
                    showHelpDialog(true);
                else {
                    Logger.logDebug("launchAsync", "launchAsync from SettingsDialog");
                    new LaunchTask(false, true).execute();
                }
            }
        });
        safeDialog.setMessage(message).setTitle(R.string.settings);
        AlertDialog safeDialogCreate = safeDialog.create();
        // The cancel listener is set on the created dialog, so pressing back re-enables Next.
        safeDialogCreate.setOnCancelListener(cancelListener);
        safeDialogCreate.show();

    }

    /**
     * commit() writes synchronously before returning.
     */
    public void savePreference(String key, boolean value) {
        SecurePreferences.Editor e = prefs.edit();
        e.putBoolean(key, value);
        e.commit();
    }

    /**
     * Shows the pre-launch help dialog unless the user chose to skip it, and then starts the
     * launch task.
     */
    private void showHelpDialog(final boolean lockFirst) {
        // When the help was turned off earlier, it launches directly with the same lockFirst value
        // the dialog would have passed.
        boolean skipHelp = prefs.getBoolean("donotshowagain_help", false);

        if (skipHelp) {
            new LaunchTask(lockFirst, true).execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
            LayoutInflater dialogInflater = LayoutInflater.from(themeWrapper);
            View v = dialogInflater.inflate(R.layout.checkbox, null);
            builder.setView(v);
            final CheckBox skip = (CheckBox) v.findViewById(R.id.skip);
            skip.setTextColor(Color.parseColor("#ffffff"));

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The task starts before the checkbox state is saved; both happen in the same
                    // click.
                    new LaunchTask(lockFirst, true).execute();
                    boolean remember = skip.isChecked();
                    savePreference("donotshowagain_help", remember);
                }
            });
            // ICE_CREAM_SANDWICH_MR1 is API 15, so API 16 and later get the prelaunch text and
            // older versions the old one; both take the app name twice.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                builder.setMessage(getString(R.string.prelaunch, getString(R.string.app_name), getString(R.string.app_name)));
            } else {
                builder.setMessage(getString(R.string.prelaunch_old, getString(R.string.app_name), getString(R.string.app_name)));
            }
            builder.setTitle(R.string.help).setIcon(android.R.drawable.ic_dialog_info);
            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(cancelListener);
            dialog.show();
        }
    }

    /**
     * Saves the SIM info when asked to and sends the lock broadcast with the selected
     * restrictions.
     * 
     * @param show value of the "show" extra
     * @param updateSimInfo save the SIM info
     */
    public void sendLockBroadcast(boolean show, boolean updateSimInfo) {

        // Every LaunchTask built in this class passes updateSimInfo true, so the SIM info is
        // stored again on each launch.
        if (show || updateSimInfo) {
            Logger.logWarning("SIM", "SAVING SIM INFO");
            int simState;

            TelephonyManager tmgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            simState = tmgr.getSimState();
            // An absent SIM is stored as "noSim"; otherwise the serial reported by
            // TelephonyManager is stored as it comes.
            if (simState == TelephonyManager.SIM_STATE_ABSENT) {
                // this means no SIM card could be found on the device
                Logger.logDebug("SIM", "SIM_STATE_ABSENT");
                simInfo = "noSim";
            } else {
                // device is holding a SIM card
                simInfo = tmgr.getSimSerialNumber();
                Logger.logDebug("SIM", "SIM PRESENT WITH SERIAL NUMBER:" + simInfo);
            }
            SecurePreferences.Editor e = prefs.edit();
            e.putString("simInfo", simInfo);
            e.commit();
        }
        // Example: with selectedTime 2 and at least three options, time is intervalOptions[2]; an
        // index past the end throws and falls back to intervalOptions[0]; with location
        // deselected, time becomes 0 either way.
        int time;
        try {
            time = AppConfig.intervalOptions[selectedTime];
        } catch (Exception e) {
            time = AppConfig.intervalOptions[0];
        }
        if (!locationSelected) {
            time = 0;
        }
        Intent lockIntent = new Intent("LOCK");
        // A selected feature is shown: each "enabled" extra carries its selection flag.
        if (appsSelected)
            lockIntent.putExtra("isAppsEnabled", true);// enable
        else {
            lockIntent.putExtra("isAppsEnabled", false);// disable
        }
        if (callsSelected)
            lockIntent.putExtra("isCallsEnabled", true);// enable
        else {
            lockIntent.putExtra("isCallsEnabled", false);// disable
        }
        if (cameraSelected)
            lockIntent.putExtra("isCameraEnabled", true);// enable
        else {
            lockIntent.putExtra("isCameraEnabled", false);// disable
        }
        lockIntent.putExtra("time", time);
        lockIntent.putExtra("show", show);
        // Each static below is assigned only when its condition holds; the opposite selection
        // leaves the current value as it was.
        if (uploadSelected)
            Home.photoUploadOn = true;
        if (wifiSelected)
            Home.wifiOnly = true;
        if (!animationsSelected)
            Home.animationsOn = false;
        if (!safeBrowserSelected)
            AppConfig.safeBrowserEnabled = false;
        if (!safeVideosSelected)
            AppConfig.safeVideosEnabled = false;
        // When not stolen, the pager action opens page 0 if calls are deselected and page 1 if
        // selected; any other stolen status sends the lock action instead.
        if (stolenStatus == null || "no".equals(stolenStatus)) {
            lockIntent.putExtra("action", "INIT.PAGER");
            if (!callsSelected) {
                lockIntent.putExtra("page", 0);
            } else {
                lockIntent.putExtra("page", 1);
            }
        } else {
            lockIntent.putExtra("action", "INIT.LOCK");
        }

        // Runs from LaunchTask.doInBackground, so the broadcast goes out from the task's worker
        // thread and getActivity() must still be non-null at that point.
        getActivity().sendBroadcast(lockIntent);
    }

    /**
     * Last link of the chain: shows the shared progress dialog, sends the lock broadcast off the
     * UI thread, then dismisses the dialog and clears Home.sessionSaved. showLock becomes the
     * "show" extra, and updateSim asks for the SIM info to be saved.
     */
    class LaunchTask extends AsyncTask<Void, Void, Void> {

        boolean showLock;
        boolean updateSim;

        @Override
        protected Void doInBackground(Void... params) {
            return launchLock(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLaunch(result);
        }

        public LaunchTask(boolean lockIt, boolean sim) {
            showLock = lockIt;
            updateSim = sim;
        }

        @Override
        protected void onPreExecute() {
            Logger.logDebug("launchAsync", "launchAsync in onPreExecute..");
            super.onPreExecute();
            // A dialog left showing by NetworkCheckTask after result 0 is reused, so a second one
            // is not stacked on top.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(themeWrapper, "", getString(R.string.loading), true);
                progressDialog.setCancelable(false);
            }
        }

        protected Void launchLock(Void... params) {
            Logger.logDebug("launchAsync", "launchAsync in progress..");
            sendLockBroadcast(showLock, updateSim);
            return null;
        }

        protected void finishLaunch(Void result) {
            // Skips all the cleanup when the fragment is no longer added.
            if (isAdded()) {
                Logger.logDebug("launchAsync", "launchAsync in onPostExecute..");
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Home.sessionSaved = false;
            }
        }

    }

    /**
     * Works out a result code off the UI thread from network connectivity and whether this app is
     * the default launcher; handleNetworkType then maps the code to a launch, the help dialog or a
     * settings dialog.
     */
    class NetworkCheckTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return checkNetworkType(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleNetworkType(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(themeWrapper, "", getString(R.string.loading), true);
                progressDialog.setCancelable(false);
            }
        }

        /**
         * Returns 0 when the launcher is set and the device is online, 7 when set and offline, 4
         * when not set and online, 3 when not set and offline, and 404 when the fragment is
         * detached at any of the three checkpoints.
         */
        protected Integer checkNetworkType(Void... params) {
            if (!ChildReadyFragment.this.isAdded())
                return 404;
            boolean online = ((Home) getActivity()).isNetworkConnected();
            if (!ChildReadyFragment.this.isAdded())
                return 404;
            String package_name = PhoneUtils.getLauncherPackageName(getActivity());
            Logger.logDebug("Launcher", package_name);
            if (!ChildReadyFragment.this.isAdded())
                return 404;
            // check if this app is the default launcher
            if (package_name.equals(getActivity().getPackageName())) {
                if (online) {
                    // the default homescreen is correct
                    return 0;
                } else {
                    return 7;
                }
            } else {
                // the user still needs to set the default launcher
                if (online) {
                    // the user has network
                    return 4;
                } else {
                    return 3;
                }
            }

        }

        protected void handleNetworkType(Integer result) {
            // Code 0 keeps the progress dialog showing for LaunchTask to reuse, and every other
            // branch dismisses it first. For example, 4 leads to showHelpDialog(true) and a launch
            // with show=true, while 7 offers only the network button and its No button launches
            // with show=false.
            if (result == 0) {
                new LaunchTask(false, true).execute();
            } else if (result == 1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showSettingsDialog(true, true, R.string.msg_all, true);
            } else if (result == 2) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showSettingsDialog(true, false, R.string.msg_gps, true);
            } else if (result == 3) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showSettingsDialog(false, true, R.string.msg_netword, true);
            } else if (result == 4) {
                // the user still needs to set the default launcher
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showHelpDialog(true);
            } else if (result == 5) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showSettingsDialog(true, true, R.string.msg_all, false);

            } else if (result == 6) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showSettingsDialog(true, false, R.string.msg_gps, false);
            } else if (result == 7) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showSettingsDialog(false, true, R.string.msg_netword, false);

            } else {
                // Any other code, including 404, only dismisses the progress dialog and ends the
                // chain.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // Next is re-enabled for every code, even while a launch or a dialog follows.
            setNextEnabled(true);
            super.onPostExecute(result);
        }

    }

    /**
     * Offers to disable safe mode and hides the setup and settings entries; the subtitle puts the
     * running-service text directly before the name, with no space added.
     */
    private void showLockedUI() {
        Logger.logDebug("lockedUI");
        nextButton.setText(R.string.disable_safe_mode);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_open_white_36dp, 0, 0, 0);
        setupLabel.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);
        if (getSettings().getSavedChild().length() > 0) {
            childText.setText(getSettings().getSavedChild());
            subDesc.setText(getString(R.string.service_is_running_for_the_user) + getSettings().getSavedChild());
        }
    }

    /**
     * Restores the start button, the setup and settings entries and the normal subtitle, the
     * reverse of showLockedUI.
     */
    private void showUnlockedUI() {
        Logger.logDebug("unlockedUI");
        nextButton.setText(getString(R.string.start));
        nextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_outline_white_36dp, 0, 0, 0);
        setupLabel.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        if (getSettings().getSavedChild().length() > 0) {
            childText.setText(getSettings().getSavedChild());
            subDesc.setText(getString(R.string.user_sub) + " " + getSettings().getSavedChild());
        }
    }

}
