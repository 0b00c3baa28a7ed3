/*
 * Runs the launcher activity's two modes and switches between them through broadcasts and saved
 * preferences. Parent screens go into the home_content container through show(), and onStartupDone
 * picks login, setup wizard or child screen from the repository's "savedstate", the saved child
 * and "locked". Kids mode begins when a "LOCK" broadcast with action INIT.PAGER reaches
 * lockReceiver. That calls startKidsMode, which persists locked=yes, starts KidsService and fills
 * the pager. exitKidsMode undoes each of these steps and goes back through onStartupDone.
 * Receivers registered in onCreate are released in onDestroy.
 */
package net.dranevex;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.login.LoginFragment;
import arx.net.dranevex.login.RegistrationFragment;
import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.ui.OnResultListener;
import arx.net.dranevex.utils.Crypto;
import arx.net.dranevex.utils.JsonRequestTask;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.SyncThemeTask;
import arx.net.dranevex.utils.ThemeConfig;
import net.landevan.wizardpager.WizardSetupFragment;

/**
 * The launcher. For the parent it shows one screen at a time (login, child setup, the child's
 * settings) and the theme menu; in kids mode, started by the "LOCK" broadcast, it shows the pager
 * of the child's pages until the parent leaves with the password.
 */
public class Home extends BaseActivity {

	/**
	 * Index into ThemeConfig's theme names. onCreate loads it from the "selectedTheme" preference
	 * (0 when unset) and applyTheme replaces it.
	 */
	public static int selectedTheme = 0;
	public static boolean animationsOn = true;
	public static boolean photoUploadOn = false;
	public static boolean wifiOnly = false;
	public static boolean sessionSaved = false;
	public static boolean setupPending = false;
	public static boolean refreshOnPageChange = false;
	public static boolean premium = false;
	public static boolean exiting = false;
	public static boolean afterReboot = false;
	public static boolean stolen = false;
	/**
	 * Only assigned when reading the serial succeeds, so it stays null until a read in this
	 * process works.
	 */
	public static String simSerial;
	/**
	 * Package of the default input method, or null when the secure setting is missing or cannot be
	 * parsed.
	 */
	public static String keyboardPackage;
	/**
	 * readDevice rebuilds these three lists on each onCreate from the activities that answer the
	 * matching intent.
	 */
	public static ArrayList<String> viewerApps = new ArrayList<String>();
	public static ArrayList<String> cameraApps = new ArrayList<String>();
	public static ArrayList<String> mapApps = new ArrayList<String>();

	/**
	 * Set only by setBackToStartPage.
	 */
	boolean backToStartPage = false;
	public boolean notificationsVisible = false;
	public Object blinkAnimator;
	/** The wizard's theme page while it has the theme menu open: it takes the pick in place of Home. */
	public View.OnClickListener themePage;
	/**
	 * Its adapter is non-null only between startKidsMode and exitKidsMode, and showLock and
	 * PAGER.GOTOPAGE use that as the test for kids mode.
	 */
	private ViewPager pager;

	/**
	 * Reacts to the system-wide "LOCK" broadcast. onStartupDone sends INIT.PAGER itself, so
	 * restarting in the locked state also comes through here.
	 */
	private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// String.valueOf turns a missing extra into "null", which matches no case; switching
			// on a null string would throw NullPointerException.
			String action = String.valueOf(intent.getStringExtra("action"));
			Logger.logDebug("LOCK", action);
			switch (action) {
				case "INIT.PAGER":
					// Each feature flag defaults to on, and the start page to 0, when the sender
					// leaves it out.
					startKidsMode(intent.getBooleanExtra("isCallsEnabled", true), intent.getBooleanExtra("isCameraEnabled", true),
							intent.getBooleanExtra("isAppsEnabled", true), intent.getIntExtra("page", 0));
					break;
				case "INIT.LOCK":
				// INIT.LOCK and FORCELOCK both cover the pager with the lock message; FORCEUNLOCK
				// removes it.
				case "FORCELOCK":
					showLock(true);
					break;
				case "FORCEUNLOCK":
					showLock(false);
					break;
				case "PAGER.GOTOPAGE":
					// Ignored outside kids mode, where the pager has no pages to move to.
					if (pager.getAdapter() != null)
						pager.setCurrentItem(intent.getIntExtra("page", 0));
					break;
				case "EXIT":
					exitKidsMode();
					break;
			}
		}
	};

	/**
	 * On "DEACTIVATE" the account-disabled toast is always shown. If kids mode is on, it is left
	 * first so the child's pages are gone.
	 */
	private final BroadcastReceiver deactivateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isLocked())
				exitKidsMode();
			showMessage(R.string.account_disabled_generic);
		}
	};

	/**
	 * The app's own events: premium started, a log entry (from the SMS screen as "log", from the
	 * camera as "string") and a photo to upload.
	 */
	private final BroadcastReceiver localEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same null-to-"null" guard as lockReceiver, so an intent without "message" matches
			// none of the branches.
			String message = String.valueOf(intent.getStringExtra("message"));
			if (message.equals("START_PREMIUM")) {
				premium = true;
			} else if (message.equals("SAVE_LOG")) {
				// The "log" extra wins when present; otherwise "string" is used, which may be
				// null.
				String text = intent.hasExtra("log") ? intent.getStringExtra("log") : intent.getStringExtra("string");
				// Each entry stores the text, the type as a string (0 when absent), the day and
				// the epoch milliseconds. The day is formatted as yyyy-MM-dd with Locale.US so the
				// digits stay ASCII whatever the device language.
				LogDataSource.getInstance(context).insertActivity(text, String.valueOf(intent.getIntExtra("type", 0)),
						new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), System.currentTimeMillis());
			} else if (message.equals("UPLOAD_IMG")) {
				ContactsDatabase.getInstance(context).insertUploadedPhoto(intent.getStringExtra("path"));
			}
		}
	};

	/**
	 * Created once by showStatusBar. A non-null value also means statusReceiver is registered,
	 * which onDestroy relies on.
	 */
	private MyStatusBarView statusBar;

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Time and network icons refresh on every delivered action (time tick, connectivity,
			// battery). Only battery intents carry the level and status read below.
			statusBar.updateTime();
			statusBar.setWifiEnabled(NetworkUtils.isWifiConnected(context));
			statusBar.setMobileDataEnabled(NetworkUtils.isMobileConnected(context));
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				// The level becomes a percentage by multiplying before dividing: level 45 with
				// scale 50 gives 4500 / 50 = 90, whereas dividing 45 / 50 first would give 0. Both
				// the charging and the full status show the charging mark.
				statusBar.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100), status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL);
			}
		}
	};

	private final PhoneStateListener signalListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signal) {
			// getGsmSignalStrength reports 0 to 31, or 99 when unknown, and the value is passed on
			// unchanged.
			if (statusBar != null)
				statusBar.setSignalLevel(signal.getGsmSignalStrength());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		pager = (ViewPager) findViewById(R.id.pager);
		// Static fields outlive the activity, so the exit flag is cleared on each creation.
		exiting = false;
		readDevice();
		// The two system receivers live as long as the activity and are unregistered in onDestroy.
		registerReceiver(lockReceiver, new IntentFilter("LOCK"));
		registerReceiver(deactivateReceiver, new IntentFilter("DEACTIVATE"));
		// One receiver is registered under two local actions, and the single unregister in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(localEventReceiver, new IntentFilter("LocalEvent"));
		LocalBroadcastManager.getInstance(this).registerReceiver(localEventReceiver, new IntentFilter("custom-event-name"));
		selectedTheme = getIntPref("selectedTheme", this);
		// A fresh start always picks the first screen. After recreation the fragment manager
		// restores the parent screen but not the pager's adapter, so in the locked state
		// onStartupDone runs again to rebuild kids mode.
		if (savedInstanceState == null || isLocked())
			onStartupDone();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(lockReceiver);
		unregisterReceiver(deactivateReceiver);
		// statusReceiver is registered only once showStatusBar has run, and unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (statusBar != null)
			unregisterReceiver(statusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localEventReceiver);
		super.onDestroy();
	}

	/**
	 * The SIM serial the PIN check sends, the keyboard, and the picture, camera and map apps kids
	 * mode always allows.
	 */
	private void readDevice() {
		try {
			// Reading the SIM serial needs the phone-state permission. Without it the
			// SecurityException is logged and the earlier value is kept.
			simSerial = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		} catch (SecurityException e) {
			Logger.logWarning("SIM", "no permission to read the SIM serial");
		}
		// A missing setting becomes the string "null", which unflattenFromString cannot parse, so
		// ime and keyboardPackage end up null.
		ComponentName ime = ComponentName.unflattenFromString(String.valueOf(
				Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)));
		keyboardPackage = ime == null ? null : ime.getPackageName();
		viewerApps = packagesFor(new Intent(Intent.ACTION_VIEW).setType("image/*"));
		cameraApps = packagesFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// The geo URI with coordinates 0,0 is only a probe: any app that handles geo links
		// resolves it.
		mapApps = packagesFor(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")));
	}

	/**
	 * Returns one package name per matching activity, so a package with two matching activities
	 * appears twice. The list is empty when nothing matches.
	 */
	private ArrayList<String> packagesFor(Intent intent) {
		ArrayList<String> packages = new ArrayList<String>();
		for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0))
			packages.add(info.activityInfo.packageName);
		return packages;
	}

	/**
	 * The context argument is not read. The value comes from the application's preferences, and is
	 * 0 when the key is absent.
	 */
	public static int getIntPref(String key, Context context) {
		return MainApplication.getInstance().getPreferences().getInt(key, 0);
	}

	public static String getThemeName(Context context, int theme) {
		// theme must be a valid index into ThemeConfig.getThemeNames(), or the array access
		// throws.
		return context.getString(ThemeConfig.getThemeNames()[theme]);
	}

	public static SpannableString buildTypefaceSpan(String text, String family) {
		SpannableString span = new SpannableString(text);
		// The span covers the whole text, from 0 to its length.
		span.setSpan(new TypefaceSpan(family), 0, span.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	private void show(Fragment fragment) {
		// commitAllowingStateLoss lets late callers, such as network results, change the screen
		// after the state was saved instead of throwing IllegalStateException. Such a change may
		// be lost if the activity is later restored.
		getSupportFragmentManager().beginTransaction().replace(R.id.home_content, fragment).commitAllowingStateLoss();
	}

	private Fragment shown() {
		return getSupportFragmentManager().findFragmentById(R.id.home_content);
	}

	/**
	 * The first screen from the saved state: the login until a parent has logged in, then the
	 * wizard while there is no child, else the child's screen.
	 */
	public void onStartupDone() {
		// Anything but "logged" in "savedstate", including the default "no", leads to the login.
		if (!"logged".equals(getRepository().getString("savedstate", "no"))) {
			show(LoginFragment.newInstance());
		} else if (getSettings().getSavedChild().length() == 0) {
			show(WizardSetupFragment.newInstance(true));
		} else if (isLocked()) {
			show(ChildReadyFragment.newInstance(false));
			sendBroadcast(new Intent("LOCK").putExtra("action", "INIT.PAGER")
					.putExtra("isCallsEnabled", getRepository().getBoolean("isSelectedCalls", true))
					.putExtra("isCameraEnabled", getRepository().getBoolean("isSelectedCamera", true))
					.putExtra("isAppsEnabled", getRepository().getBoolean("isSelectedApps", true))
					.putExtra("page", getRepository().getBoolean("isSelectedCalls", true) ? 1 : 0));
		} else {
			show(ChildReadyFragment.newInstance(false));
		}
	}

	public void showRegistration() {
		show(RegistrationFragment.newInstance());
	}

	/**
	 * The parent is logged in: the device gets its id, then the setup goes on.
	 */
	public void saveUuid(boolean loggedIn) {
		// An existing id is kept, so logging in again does not change the device's uuid.
		if (getSettings().getUuid().length() == 0)
			getRepository().edit().putString("uuid", UUID.randomUUID().toString()).commit();
		onStartupDone();
	}

	public void startWizard(boolean isNewChild, String from) {
		Logger.logDebug("startWizard", from);
		show(WizardSetupFragment.newInstance(isNewChild));
	}

	public void loadConfiguration(String from) {
		Logger.logDebug("loadConfiguration", from);
		show(ChildSettingsFragment.newInstance());
	}

	/**
	 * Names the child: a new one when none is saved, else the saved one is renamed.
	 */
	public void showChildDialog(int count, boolean cancelable) {
		final EditText name = new EditText(this);
		// Prefilled with the saved name, which is empty for a new child.
		name.setText(getSettings().getSavedChild());
		new AlertDialog.Builder(this).setTitle(R.string.enter_name).setView(name)
				.setCancelable(cancelable)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String childName = name.getText().toString().trim();
						// A blank name closes the dialog without a request. A negative child id
						// means none exists yet, so the request adds a child; otherwise it
						// renames. refresh is true, so the screen is rebuilt on success.
						if (childName.length() > 0)
							sendChildRequest(getSettings().getChildId() < 0, childName, true);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public void sendChildRequest(boolean isNew, String childName) {
		sendChildRequest(isNew, childName, false);
	}

	/**
	 * Creates or renames the child on the service and saves the name and the id it answers with.
	 */
	private void sendChildRequest(boolean isNew, final String childName, final boolean refresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", isNew ? "add_child" : "rename_child");
		params.put("name", childName);
		new JsonRequestTask(this, params, "action_manager.asp", new OnResultListener() {
			public void onResult(JsonObject result) {
				// A null result, a missing "code" or any code other than 200 shows an error and
				// saves nothing.
				if (result == null || !result.has("code") || result.get("code").getAsInt() != 200) {
					showMessage(R.string.an_error_ocurred);
					return;
				}
				// The name and the id from the answer are written together in one commit.
				getRepository().edit().putString("savedchild", childName)
						.putString("savedchildid", result.get("child_id").getAsString()).commit();
				// Static flag on the wizard: from now on it treats the child as existing.
				WizardSetupFragment.isNewChild = false;
				// The answer arrives asynchronously, possibly while the activity is finishing, in
				// which case no fragment is shown.
				if (refresh && !isFinishing()) {
					Fragment current = shown();
					// An open settings screen is rebuilt so it shows the new name; any other
					// screen is replaced by the child-ready screen.
					show(current instanceof ChildSettingsFragment ? ChildSettingsFragment.newInstance() : ChildReadyFragment.newInstance(true));
				}
			}
		}).execute();
	}

	public boolean isDeviceAdmin() {
		return ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE))
				.isAdminActive(new ComponentName(this, KidsService.DeviceAdminSampleReceiver.class));
	}

	public boolean isLocked() {
		return "yes".equals(getSettings().getLockedState());
	}

	/**
	 * Opens the dialer with no number, so the system asks which dialer to keep as default.
	 */
	public void promptUserForDialer(Context context) {
		context.startActivity(new Intent(Intent.ACTION_DIAL));
	}

	public void resetTouchMode() {
		findViewById(R.id.theme_menu).setVisibility(View.GONE);
		themePage = null;
	}

	/**
	 * Opens the theme menu, or closes it when it is open.
	 */
	public void closeMenu() {
		View menu = findViewById(R.id.theme_menu);
		// Toggle: an open menu is closed through resetTouchMode, which also drops any pending
		// wizard page.
		if (menu.getVisibility() == View.VISIBLE) {
			resetTouchMode();
			return;
		}
		// A new selector fragment is put in on each opening.
		getSupportFragmentManager().beginTransaction().replace(R.id.theme_menu, new ThemeSelectorFragment()).commitAllowingStateLoss();
		menu.setVisibility(View.VISIBLE);
	}

	public void applyTheme(int position) {
		// While a wizard page holds themePage, the pick goes to it as a throwaway View tagged with
		// the position, and nothing is saved or sent here.
		if (themePage != null) {
			View pick = new View(this);
			pick.setTag(position);
			themePage.onClick(pick);
			// Clearing themePage returns later picks to Home.
			resetTouchMode();
			return;
		}
		selectedTheme = position;
		// The pick is saved locally first, then sent to the service with the child and user ids.
		getRepository().edit().putInt("selectedTheme", position).commit();
		new SyncThemeTask(position, getSettings().getChildId(), getSettings().getUserId(), this).execute();
		resetTouchMode();
		// Only an open settings screen is rebuilt to show the new theme.
		if (shown() instanceof ChildSettingsFragment)
			show(ChildSettingsFragment.newInstance());
	}

	public void playSound(int rawRes) {
		MediaPlayer player = MediaPlayer.create(this, rawRes);
		// MediaPlayer.create returns null when the resource cannot be played, and then nothing
		// sounds.
		if (player != null)
			player.start();
	}

	public void setBackToStartPage(boolean callsPage) {
		backToStartPage = callsPage;
	}

	public void toggleNotifications() {
		notificationsVisible = !notificationsVisible;
	}

	public void updateNotificationBadges() {
	}

	public void setCurrentActivity(String packageName) {
		Logger.logDebug("launch", packageName);
	}

	public void reportCallStart(String appPackage, String number, String contactName, boolean emergency) {
		Logger.logDebug("call", appPackage + " " + number + " " + contactName + " emergency:" + emergency);
	}

	/**
	 * Safe from background threads: it only asks the connectivity service.
	 */
	public boolean isNetworkConnected() {
		return NetworkUtils.isConnected(getApplicationContext());
	}

	public void showMessage(int stringRes) {
		Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
	}

	public void showGenericMessage(String text) {
		startActivity(new Intent(this, arx.net.dranevex.msgactivity.GenericMessageActivity.class).putExtra("message", text));
	}

	/**
	 * The child's pages: contacts (only with calls), the home page, the apps and the camera.
	 */
	private void startKidsMode(final boolean calls, final boolean camera, final boolean apps, int page) {
		// Persisting "yes" makes isLocked true from now on, so a recreated Home rebuilds kids mode
		// through onStartupDone.
		getRepository().edit().putString("locked", "yes").commit();
		AppConfig.inactiveHoursEnabled = getRepository().getBoolean("isSelectedActiveHours", false);
		// The helper opens each time kids mode starts until "show_helper" is stored as false.
		if (getRepository().getBoolean("show_helper", true))
			ThemeConfig.openHelper(this);
		startService(new Intent(this, KidsService.class));
		// Parent content and any lock message are hidden before the status bar and pager are
		// shown.
		findViewById(R.id.home_content).setVisibility(View.GONE);
		findViewById(R.id.lock_message).setVisibility(View.GONE);
		showStatusBar();
		pager.setVisibility(View.VISIBLE);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			public int getCount() {
				// Without calls the contacts page is dropped, leaving three pages.
				return calls ? 4 : 3;
			}

			public Fragment getItem(int position) {
				// Without calls, offsetting by one skips case 0: position 0 becomes the home page,
				// 1 the apps and 2 the last tab. With calls, 0 is contacts, 1 home, 2 apps and 3
				// the last tab.
				switch (position + (calls ? 0 : 1)) {
					case 0:
						return ContactsFragment.newInstance();
					case 1:
						return HomeActivityFragment.newInstance(calls, camera, apps);
					case 2:
						return HomeAppsFragment.newInstance();
					default:
						return ThemeTabFragment.newInstance();
				}
			}
		});
		// page counts pager positions, so the same index means a different page depending on
		// calls, as onStartupDone takes into account.
		pager.setCurrentItem(page);
	}

	/**
	 * The child's status bar: time, battery, signal, Wi-Fi and mobile data.
	 */
	private void showStatusBar() {
		// Built and wired only on the first kids-mode start in this activity; later starts only
		// show it again.
		if (statusBar == null) {
			statusBar = new MyStatusBarView(this);
			((ViewGroup) findViewById(R.id.status_bar)).addView(statusBar);
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// ACTION_BATTERY_CHANGED is sticky, so registering returns the last battery intent and
			// the bar is filled at once. Without one, an empty intent updates only time and
			// network.
			Intent battery = registerReceiver(statusReceiver, filter);
			statusReceiver.onReceive(this, battery == null ? new Intent() : battery);
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		findViewById(R.id.status_bar).setVisibility(View.VISIBLE);
	}

	private void showLock(boolean locked) {
		// stolen mirrors whether the lock message is shown.
		stolen = locked;
		findViewById(R.id.lock_message).setVisibility(locked ? View.VISIBLE : View.GONE);
		// On unlock the pager comes back only if kids mode had built it.
		pager.setVisibility(!locked && pager.getAdapter() != null ? View.VISIBLE : View.GONE);
	}

	private void exitKidsMode() {
		// Persisting "no" makes isLocked false before onStartupDone picks the parent screen.
		getRepository().edit().putString("locked", "no").commit();
		stopService(new Intent(this, KidsService.class));
		// Removing the adapter marks kids mode as off for showLock and PAGER.GOTOPAGE.
		pager.setAdapter(null);
		pager.setVisibility(View.GONE);
		findViewById(R.id.status_bar).setVisibility(View.GONE);
		findViewById(R.id.lock_message).setVisibility(View.GONE);
		findViewById(R.id.home_content).setVisibility(View.VISIBLE);
		onStartupDone();
	}

	/**
	 * Kids mode ends only with the password the parent logged in with.
	 */
	public void showExitDialog(final String action) {
		final EditText password = new EditText(this);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(R.string.exit).setView(password)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is trimmed and upper-cased, encrypted with Crypto's key
						// and compared with the stored "pass" value. An empty field is rejected
						// before that.
						String typed = password.getText().toString().trim().toUpperCase();
						if (typed.length() == 0) {
							showMessage(R.string.error_field_required);
						} else if (!Crypto.encrypt(typed, Crypto.getKey()).equals(getRepository().getString("pass", ""))) {
							showMessage(R.string.error_incorrect_password);
						} else {
							// action is only logged; every entry that passes the check exits the
							// same way.
							Logger.logDebug("exit", action);
							exitKidsMode();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
