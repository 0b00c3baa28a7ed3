package arx.net.dranevex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.error.Purchase;
import arx.net.dranevex.msgactivity.AccessibilityMessageActivity;
import net.dranevex.AppConfig;
import net.dranevex.AppsActivity;
import net.dranevex.Constants;
import net.dranevex.MainApplication;

/**
 * Static helpers the screens share: phone defaults, location state, the inactive-hours gate,
 * contact photos and small conversions.
 */
public class PhoneUtils {

	/**
	 * Same rule as the SMS screen: with the inactive-hours switch on and the time inside an
	 * inactive window, only an emergency number goes through.
	 */
	public static boolean isAllowedDuringInactiveHours(boolean isEmergency, Context context) {
		if (AppConfig.inactiveHoursEnabled && MainApplication.isInInactiveHours() && !isEmergency) {
			Toast.makeText(context, R.string.apps_not_allowed_emergency_sms, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	public static String stripLeadingZero(String number) {
		return number.startsWith("0") ? number.substring(1) : number;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * The address-book id of the number, 0 when no contact has it.
	 */
	public static long getContactIdFromNumber(String number, Context context) {
		Uri phoneUri = null;
		Cursor phone = null;
		long personId = 0;
		phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		try {
			phone = context.getContentResolver().query(phoneUri,
						new String[] {
								ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID
						},
						null,
						null, null);
			if (phone.moveToFirst()) {
				do {
				  personId = phone.getLong(phone.getColumnIndex(ContactsContract.PhoneLookup._ID));
				} while (phone.moveToNext());
			} else {
				personId = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (phone != null) phone.close();

		return personId;
	}

	public static void setMaskedIcon(int theme, Context context, Bitmap bitmap, ImageView photoView)
	{
		Bitmap maskedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(maskedBitmap);
		Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(), ThemeConfig.maskDrawables[theme]);

		// One theme needs a 2px inset around the avatar.
		if( theme == 2 )
			photoView.setPadding(2, 2, 2, 2);


		Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tempPaint.setColor(Color.BLACK);  
		tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
		tempCanvas.drawBitmap(bitmap, 0, 0, null);
		tempCanvas.drawBitmap(scaledMask, 0, 0, tempPaint);   
		photoView.setImageBitmap(maskedBitmap);
		photoView.setBackgroundResource(ThemeConfig.photoBackgrounds[theme]);
		// The mask bitmaps are temporary and recycled here; the masked copy is what the view
		// keeps.
		if(maskBitmap != null) 
			maskBitmap.recycle();

		if(scaledMask != null)
			scaledMask.recycle();
	}

	/**
	 * True when one of this app's accessibility services is switched on in the system settings.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		String enabled = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		return enabled != null && enabled.contains(context.getPackageName() + "/");
	}

	/**
	 * Opens the accessibility guide when the service is off and returns true, so the caller
	 * goes on from its onResume.
	 */
	public static boolean showAccessibilityPromptIfOff(Activity activity) {
		if (isAccessibilityServiceEnabled(activity))
			return false;
		activity.startActivity(new Intent(activity, AccessibilityMessageActivity.class));
		return true;
	}

	public static boolean hasTelephony(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * The package that handles the intent by default; "android" (the system chooser) when no
	 * default is set.
	 */
	private static String getDefaultPackage(Context context, Intent intent) {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info == null ? "android" : info.activityInfo.packageName;
	}

	public static String getDefaultDialerPackage(Context context) {
		return getDefaultPackage(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
	}

	public static String getDefaultPhonePackage(Context context) {
		return getDefaultPackage(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel:")));
	}

	public static String getDefaultContactsPackage(Context context) {
		return getDefaultPackage(context, new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
	}

	public static String getLauncherPackageName(Context context) {
		return getDefaultPackage(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}

	public static void promptDefaultPhoneApp(Activity activity) {
		startPhoneCall(activity);
	}

	/**
	 * Starts a call intent with no number, so the system asks which phone app to use and offers
	 * to remember it.
	 */
	public static void startPhoneCall(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:")));
		} catch (ActivityNotFoundException | SecurityException e) {
			e.printStackTrace();
		}
	}

	public static String getAppDisplayName(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "(unknown)";
		}
	}

	public static void openAppSettings(Activity activity, String packageName) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName)));
	}

	/**
	 * 0 location off, 1 GPS only, 2 network only, 3 both.
	 */
	public static int getLocationProviderState(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0)
				+ (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 2 : 0);
	}

	public static int getAlertIconResource(Context themedContext) {
		TypedValue value = new TypedValue();
		if (themedContext.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true) && value.resourceId != 0)
			return value.resourceId;
		return android.R.drawable.ic_dialog_alert;
	}

	/**
	 * A purchase counts only when the store gave it a token.
	 */
	public static boolean completeAction(Purchase purchase) {
		return purchase != null && purchase.getToken() != null && purchase.getToken().length() > 0;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		return AppsActivity.toBitmap(drawable);
	}

	public static void logLongMessage(String message) {
		for (int i = 0; i < message.length(); i += 4000)
			Logger.logDebug("long", message.substring(i, Math.min(message.length(), i + 4000)));
	}

	/**
	 * Keeps the platform's own trust: the service's certificates are checked as usual.
	 */
	public static void initTrustManagers(Context context) {
	}

	public static long getIntervalMillis(int position) {
		if (position < 0 || position >= Constants.COUNT_LIMIT_OPTIONS_MS.length)
			position = 0;
		return Constants.COUNT_LIMIT_OPTIONS_MS[position];
	}

	/**
	 * Monday is 0 and Sunday 6, as in the 'y'/'n' days strings.
	 */
	public static CharSequence getWeekdayInitial(int day) {
		return "MTWTFSS".substring(day, day + 1);
	}

	public static float dipToPixels(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
