/*
 * Central table of theme resources plus a few shared UI helpers. The drawable, name and thumbnail
 * tables hold seven entries each, indexed by theme numbers 0 to 6, while the layout arrays hold
 * one entry each. The static helpers either look up these tables or act on a context that must be
 * a Home or an Activity. The single instance method, clearPreferences, resets stored child
 * settings to their defaults.
 */
package arx.net.dranevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.widget.Button;
import com.securepreferences.SecurePreferences;

import arx.net.cosmotesmile.R;
import net.dranevex.ActiveHoursProperties;
import net.dranevex.Home;
import net.dranevex.MainApplication;
import arx.net.dranevex.helper.HelperActivity;

import java.util.ArrayList;

public class ThemeConfig {

	/**
	 * Theme index used when none is chosen; it matches the 0 that clearPreferences writes to
	 * "selectedTheme".
	 */
	public static int defaultTheme = 0;
	final public static String nullString = null;
	final public static int darkColor = Color.parseColor("#1e1e1e");
	final public static int greenColor = Color.parseColor("#509e2f");

	public static int fragmentContentId = R.id.fragment_content;
	public static int sdcardLayout = R.layout.sdcard;
	/**
	 * Seven entries, one for each theme index from 0 to 6. photoBackgrounds, policeDrawables,
	 * maskDrawables, getThemeNames and getThemeThumbs have the same length.
	 */
	public static int[] themeDrawables = new int[]{
		R.drawable.cosmote_smile_theme_1,
		R.drawable.cosmote_smile_theme_2,
		R.drawable.cosmote_smile_theme_3,
		R.drawable.cosmote_smile_theme_4,
		R.drawable.cosmote_smile_theme_5,
		R.drawable.cosmote_smile_theme_6,
		R.drawable.cosmote_smile_theme_7};
	/**
	 * The layout arrays hold one entry each, so only index 0 is valid in them.
	 */
	public static int[] homeLayouts = new int[]{
		R.layout.home_cosmote
	};
	public static int[] appsCellLayouts = new int[]{
		R.layout.home_apps_cell_football
	};
	public static int[] appsLayouts = new int[]{
		R.layout.home_apps_cosmote
	};
	public static int[] photoBackgrounds = new int[]{
		0, 0, 0, 0, 0, 0, 0
	};
	public static int[] policeDrawables = new int[]{
		R.drawable.police,
		R.drawable.police,
		R.drawable.police,
		R.drawable.police,
		R.drawable.police,
		R.drawable.police,
		R.drawable.police
	};
	public static int[] contactsPickerLayouts = new int[]{
		R.layout.home_contacts_picker_cosmote
	};
	public static int[] contactCellLayouts = new int[]{
		R.layout.home_contact_cell_cosmote
	};
	public static int[] maskDrawables = new int[]{
		R.drawable.mask,
		R.drawable.mask,
		R.drawable.mask,
		R.drawable.mask,
		R.drawable.mask,
		R.drawable.mask,
		R.drawable.mask
	};

	public static int slotQ = 0;
	public static int slotR = 0;
	public static int slotS = 0;
	public static int slotT = 0;
	public static int slotU = 0;
	public static int slotV = 0;

	public static int cameraLayout = R.layout.maincamera;
	public final static Class helperClass = null;

	public static void initFragment(FragmentActivity activity) {
	}

	/**
	 * Returns a new array of twelve button ids on each call, so a caller can change it without
	 * affecting other callers.
	 */
	public static int[] buttonIds() {
		return new int[]{
			R.id.button1, R.id.button2, R.id.button_dog,
			R.id.button_king, R.id.button_queen,R.id.button5,
			R.id.button6, R.id.button7, R.id.button8,
			R.id.button9, R.id.button10, R.id.button3};
	}

	/**
	 * The spare id lists are empty, so loops over them do nothing.
	 */
	public static int[] getSpareIdsB() {
		return new int[]{};
	}

	public static int[] getSpareIdsC() {
		return new int[]{};
	}
	public static int[] getSpareIdsD() {
		return new int[]{};
	}
	/**
	 * Six home icon drawables, returned as a new array on each call.
	 */
	public static int[] getHomeIcons() {
		return new int[]{
			R.drawable.cosmote_contacts,
			R.drawable.cosmote_games,
			R.drawable.theme_icon_big,
			R.drawable.ic_action_group_white,
			R.drawable.ic_action_view_as_grid_white,
			R.drawable.ic_action_picture_white};
	}

	public static int[] getThemeNames() {
		return new int[]{
			R.string.cosmote_smile_theme_name_1,
			R.string.cosmote_smile_theme_name_2,
			R.string.cosmote_smile_theme_name_3,
			R.string.cosmote_smile_theme_name_4,
			R.string.cosmote_smile_theme_name_5,
			R.string.cosmote_smile_theme_name_6,
			R.string.cosmote_smile_theme_name_7};
	}

	/**
	 * Casts the context to Home, so any other context throws ClassCastException. The string passed
	 * along is a label naming the click listener.
	 */
	public static void openConfigButton(Context c) {
		String where = "mConfigButton.setOnClickListener";
		((Home) c).loadConfiguration(where);
	}

	Context hostContext;
	public ThemeConfig(Context c) {
		hostContext = c;
	}

	/**
	 * When noUserId is true, the stored user id is kept; otherwise it becomes -1. Every other key
	 * is always reset, and the single commit() writes them all together.
	 */
	public void clearPreferences(boolean noUserId, String from) {
		Logger.logVerbose("clear", "clearPreferences was called from "+from);
		SecurePreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
		if (!noUserId) {
			editor.putInt("userid", -1);
		}
		editor.putString("savedchild", "");
		editor.putString("savedchildid","-1");
		// The feature toggles all default to on.
		editor.putBoolean("isSelectedSafeBrowser", true);
		editor.putBoolean("isSelectedSafeVideos", true);
		editor.putBoolean("isSelectedWhiteList", true);
		editor.putBoolean("isSelectedActiveHours", true);
		editor.putBoolean("isSelectedLocation", true);
		editor.putInt("selectedTheme",0);
		editor.putInt("selectedTime", 0);
		editor.putString("savedDOB", "2004");	
		editor.putString("savedgender", "BOY");
		editor.commit();
	}

	/**
	 * Only the text is applied; the profile argument is not read.
	 */
	public static void applyTitle(ActionBar actionBar, SpannableString text, ActiveHoursProperties profile) {
		actionBar.setTitle(text);
	}

	/**
	 * Like openConfigButton, this needs a Home context; it only plays the camera sound.
	 */
	public static void openCamera(Context c) {
		((Home)c).playSound(R.raw.camera);
	}

	public static void styleButton(Button button) {
		button.setBackgroundResource(R.drawable.selectable_item_background);
		button.setTextColor(Color.parseColor("#333333"));		
	}
	
	/**
	 * Thumbnails are added in theme order, so a list position matches a theme index from 0 to 6.
	 */
	public static ArrayList<Integer> getThemeThumbs(){
    	ArrayList<Integer> themes = new ArrayList<Integer>();
       	themes.add(R.drawable.cosmote_smile_theme_thumb1);
        themes.add(R.drawable.cosmote_smile_theme_thumb2); 
        themes.add(R.drawable.cosmote_smile_theme_thumb3); 
        themes.add(R.drawable.cosmote_smile_theme_thumb4);
        themes.add(R.drawable.cosmote_smile_theme_thumb5);
        themes.add(R.drawable.cosmote_smile_theme_thumb6);
        themes.add(R.drawable.cosmote_smile_theme_thumb7);
        return themes;
    }

	/**
	 * theme must be between 0 and 6; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static int getThemeDrawable(int theme) {
		return themeDrawables[theme];
	}

	/**
	 * Needs an Activity context, because the transition override casts c to Activity.
	 */
	public static void openHelper(Context c) {
		c.startActivity(new Intent(c, HelperActivity.class));
		((Activity)c).overridePendingTransition(R.anim.fade_in, R.anim.abc_fade_out);
	}
}
