package net.dranevex;

import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;

/**
 * Process-wide settings of kids mode. The parent's choices (app limit, dialer and phone apps)
 * live in the preferences store, so they hold after a restart; the count-limit flag and the
 * reuse-child flag are runtime state.
 */
public class AppSettings {

	private static boolean countLimitEnabled = false;
	private static boolean reuseChild = false;

	public static void setLimitEnabled(boolean enabled, String reason) {
		Logger.logDebug("Settings.LIMIT", reason + ": " + enabled);
		MainApplication.getInstance().getPreferences().edit().putBoolean("isSelectedAppLimit", enabled).commit();
	}

	public static boolean isLimitEnabled() {
		return MainApplication.getInstance().getPreferences().getBoolean("isSelectedAppLimit", false);
	}

	public static void setCountLimitEnabled(boolean enabled, String reason) {
		Logger.logDebug("Settings.COUNT_LIMIT", reason + ": " + enabled);
		countLimitEnabled = enabled;
	}

	public static boolean isCountLimitEnabled() {
		return countLimitEnabled;
	}

	public static void setDialerPackage(String packageName) {
		MainApplication.getInstance().getPreferences().edit().putString("dialerPackage", packageName).commit();
	}

	public static String getDialerPackage() {
		return MainApplication.getInstance().getPreferences().getString("dialerPackage", null);
	}

	public static void setPhonePackage(String packageName) {
		MainApplication.getInstance().getPreferences().edit().putString("phonePackage", packageName).commit();
	}

	public static String getPhonePackage() {
		return MainApplication.getInstance().getPreferences().getString("phonePackage", null);
	}

	public static String getContactsPackage() {
		return PhoneUtils.getDefaultContactsPackage(MainApplication.getInstance());
	}

	public static boolean isReuseChild() {
		return reuseChild;
	}

	public static void setReuseChild(boolean reuse) {
		reuseChild = reuse;
	}
}
