/*
 * Lets a user choose, per launchable app, whether it is marked hidden (row checkbox) and locked
 * (row switch), and set an overall time limit, then stores the choices on the phone and sends them
 * to a server. onCreate starts LoadAppsTask, which builds the app list off the UI thread and then,
 * on the UI thread, wires the limit controls and opens the local applications table. Offline,
 * picks stored in that table are merged into the list. Online, LoadSettingsTask fetches the
 * server's picks, merges them, shows the list and runs SaveAppsTask to write it back to the table.
 * The save button stores the limit settings and runs UploadTask, which writes the table and, when
 * online and the server picks were loaded, posts every entry with its icon. All tasks share the
 * fields apps, progressDialog, db, the two built-in items and the limit controls, and the adapter
 * and its filter share visibleApps.
 */
package net.dranevex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;

import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.securepreferences.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import library.ActionSlideExpandableListView;
import library.myCheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsActivity extends BaseActivity {

	ActionSlideExpandableListView listView;
	/**
	 * Picks read back from the local table (offline) or parsed from the server answer; they are
	 * used only to copy category, hidden and locked onto entries of apps that have the same
	 * package name.
	 */
	List<AppItem> childApps;
    /**
     * Built-in entries made in loadInstalledApps; they are always the first two rows of apps.
     * Their hidden flags are also sent as separate upload parameters and stored in prefs after an
     * upload that succeeds.
     */
    AppItem safeBrowserItem;
    AppItem safeVideosItem;
    /**
     * One dialog shared by LoadAppsTask, LoadSettingsTask and UploadTask; it is created on first
     * need and each task replaces its message, so the online load keeps one dialog open across two
     * tasks.
     */
    ProgressDialog progressDialog;
    /**
     * Set in LoadAppsTask.onPostExecute; saveApps and loadChildApps read it, so they depend on
     * that step having run.
     */
    ContactsDatabase db;
    /**
     * Created by setupList; both search listeners filter through it.
     */
    AppListAdapter adapter = null;
    private SecurePreferences prefs;
    /**
     * Looked up in LoadAppsTask.onPostExecute rather than in onCreate, so saveLimitPrefs and the
     * save button rely on loading having finished.
     */
    private SwitchCompat limitSwitch;
    private Spinner limitSpinner;
    /**
     * Set to true only at the end of LoadSettingsTask. UploadTask posts to the server only when it
     * is true, so a list loaded on the offline path is saved locally but never uploaded.
     */
    boolean appsLoaded = false;
    /**
     * Preference key read in setupList with a default of true.
     */
    private String SHOW_TOOLTIP_KEY = "SHOW_TOOLTIP_APPS_CHECK";
    /**
     * Dialog theme used by every AlertDialog this screen builds.
     */
    private ContextThemeWrapper themeWrapper;
    /**
     * Full list in display order: safe browser, safe videos, then launcher activities sorted by
     * label. The adapter, saveApps and UploadTask all read it.
     */
    private ArrayList<AppItem> apps;
    /**
     * Rows currently on screen. The adapter constructor sets it to the same list as apps, and the
     * filter replaces it with its results; the AppItem objects stay the same ones held in apps.
     */
    private ArrayList<AppItem> visibleApps = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_layout);
		// Runs before any list exists; its click handler depends on the limit controls that
		// LoadAppsTask sets up later.
		setupButton();
		// Wraps the activity title in a span that applies a condensed font to the whole text, from
		// 0 to its length.
		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(s);
		}

		themeWrapper = new ContextThemeWrapper(this, R.style.Theme_Vanilla_Dialog);


		// Shared encrypted preferences from the application object; every limit, child id and
		// built-in flag below is read from or written to this store.
		prefs = MainApplication.getInstance().getPreferences();

        // Loading starts here; the list, the limit controls and db all become ready only in the
        // task's onPostExecute.
        new LoadAppsTask().execute();
	}

	/**
	 * Stores the switch state, the spinner position and the given allowed time in one commit, and
	 * also pushes the enabled flag to AppSettings. The save button passes
	 * PhoneUtils.getIntervalMillis of the spinner position, so allowedTime and selectedLimit
	 * describe the same choice.
	 */
	public void saveLimitPrefs(long allowedTime) {
		SecurePreferences.Editor ee = prefs.edit();
        ee.putBoolean("isSelectedAppLimit", limitSwitch.isChecked());
        AppSettings.setLimitEnabled(limitSwitch.isChecked(), "AppsActivity saveLimitPrefs");

        ee.putInt("selectedLimit", limitSpinner.getSelectedItemPosition());
        ee.putLong("allowedTime", allowedTime);

        // commit writes synchronously, so the values are stored before the save button starts
        // UploadTask.
        ee.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide animation is set after super so that it applies to the closing transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The action bar's up button closes the screen with the same slide animation as back.
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field is the action view of the menu_search item in the search menu resource.
        SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        if (null!=searchView) {
            // Connects the field to this activity's searchable configuration and keeps it expanded
            // instead of showing an icon.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
        }
        // Both submit and every text change run the filter, so the list narrows while the user
        // types.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String newText) {
                adapter.getFilter().filter(newText);
                return true;
            }

            public boolean onQueryTextChange(String query) {
                adapter.getFilter().filter(query);
                return true;
            }
        };
        try{
            searchView.setOnQueryTextListener(queryTextListener);
        }catch(Exception e){
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }

	public void loadLimitPrefs() {
		limitSwitch.setChecked(prefs.getBoolean("isSelectedAppLimit", false));
        AppSettings.setLimitEnabled(prefs.getBoolean("isSelectedAppLimit", false), "AppsActivity loadData");
        limitSpinner.setEnabled(limitSwitch.isChecked());
		limitSpinner.setSelection(prefs.getInt("selectedLimit", 0), true);
	}


	/**
	 * Returns "-1" when no child id was saved; UploadTask sends this value as child_id.
	 */
	public String getSavedChildId() {
		return prefs.getString("savedchildid", "-1");
	}

	@Override
	protected void onResume() {	
		super.onResume();
	}

	@Override
	protected void onPause() {	
		super.onPause();
	}

    private void loadChildApps() {
        // Reads every stored row of the applications table; the offline path in LoadAppsTask uses
        // the result.
        childApps = db.getApplications();
    }

    private void setupList() {
	    // A new adapter is made on each call over the current apps list; the list view itself is
	    // looked up only once.
	    adapter = new AppListAdapter(this, R.layout.apps_cell, apps);
        if(listView == null){
            listView = (ActionSlideExpandableListView)this.findViewById(R.id.listView1);
        }
        listView.setAdapter(adapter);
        // Fast scroll is turned on only when there are more than 3 rows.
        updateFastScroll();
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        if(prefs.getBoolean(SHOW_TOOLTIP_KEY, true)){
        }

        // One listener handles clicks on the two handle views named in the last arguments, switch1
        // and checkBox1.
        listView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
				
				@Override
				public void onClick(View itemView,
						View handle, final int position) {
					// Switch clicks need nothing here; the switch's own listener in getView
					// updates the locked flag.
					if (handle.getId() == R.id.switch1){
                    } else if (handle.getId() == R.id.checkBox1) {
                        // The tag is the row's AppItem, set in getView on every bind.
                        final AppItem app = (AppItem) handle.getTag();
                        // Warnings appear only when a box is being checked; unchecking just clears
                        // the hidden flag below.
                        if(((myCheckBox)handle).isChecked()){
                            AlertDialog.Builder dialog;

                            switch(app.getPackageName()){
                                // Both settings package names get the same warning, filled in with
                                // this app's name. The dialog only informs: after OK the box stays
                                // checked and the item is still marked hidden.
                                case "android.settings.SETTINGS":
                                case "com.android.settings":
                                    dialog = new AlertDialog.Builder(themeWrapper);
                                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    dialog.setMessage(getString(R.string.warn_settings, getString(R.string.app_name)))
                                    .setTitle(R.string.warn).setIcon(PhoneUtils.getAlertIconResource(AppsActivity.this));
                                    dialog.create().show();
                                    break;
                                case "com.android.camera":
                                	dialog = new AlertDialog.Builder(themeWrapper);
                                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    dialog.setMessage(R.string.warn_camera).setTitle(R.string.warn).setIcon(PhoneUtils.getAlertIconResource(AppsActivity.this));
                                    dialog.create().show();
                                    break;
                                case "arx.net.safevideos":
                                    // Checks whether the YouTube player service can be used. A
                                    // user-recoverable error shows its dialog and undoes the
                                    // check; any other result falls through, and the item is
                                    // marked hidden.
                                    YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(AppsActivity.this);
                                    if(result.isUserRecoverableError()){
                                        Dialog errorDialog = result.getErrorDialog(AppsActivity.this, 1);
                                        // Display the error dialog.
                                        errorDialog.show();
                                        // The item stays unchanged, so the box is unchecked again.
                                        ((myCheckBox)handle).setChecked(false);
                                        return;
                                    }
                                    break;
                                default:
                                break;
                            }
                        }
                    ((AppItem)handle.getTag()).setHidden(((myCheckBox)handle).isChecked());
                    }
				}
			}, R.id.switch1, R.id.checkBox1);
        
        
	}

	private void setupButton() {
		// The save button first stores the limit settings, then uploads. The interval is derived
		// from the spinner position in the same way that saveLimitPrefs stores it.
		Button btnSave = (Button) this.findViewById(R.id.findSelected);
		btnSave.setBackgroundResource(R.drawable.button_cosmote_green);
		btnSave.setTextColor(Color.WHITE);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                saveLimitPrefs(PhoneUtils.getIntervalMillis(limitSpinner.getSelectedItemPosition()));
                (new UploadTask()).execute();
		}});
	}

	// Method to convert a Drawable object to Bitmap object
	public static Bitmap toBitmap(Drawable drawable) {
		// A BitmapDrawable returns its own bitmap at its own size. Any other drawable is drawn
		// into a new 48x48 ARGB bitmap; if drawing throws, the stack trace is printed and the
		// bitmap is returned partly drawn or blank. UploadTask scales the result to 48x48 in both
		// cases.
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int width = 48;
			int height = 48;

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			try{
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Clears the table and inserts every entry of apps in list order. If one insert throws, the
	 * rest are skipped and the stack trace is printed, so the table can hold only the first part
	 * of the list. It runs on worker threads in UploadTask and SaveAppsTask.
	 */
	private void saveApps() {
		try{
            db.deleteApplications();
            for (int i = 0; i < apps.size(); i++) {
                db.insertApplication(apps.get(i));
            }
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen with the slide animation, then passes the event on to
        // super.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }


	/**
	 * With reload false the list is always rebuilt; with reload true it is built only while apps
	 * is null. LoadAppsTask passes true, so the list is built once per activity instance: with
	 * reload=true and apps already filled, nothing runs.
	 */
	private void loadInstalledApps(boolean reload) {
		if(!reload || apps==null){
			final PackageManager pm = getPackageManager();
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// Every activity that declares MAIN with the LAUNCHER category, which is what a home
			// screen lists.
			List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
			// Sorts by the label shown to the user; the built-in entries are added ahead of this
			// order, not sorted into it.
			Collections.sort(availableActivities, new ResolveInfo.DisplayNameComparator(
					pm));
			if (availableActivities != null) {
				final int em = availableActivities.size();
				if(apps == null)
					apps = new ArrayList<AppItem>(em);
				apps.clear();

                // Arguments follow the same order that LoadSettingsTask fills from the server's
                // name, apackage, selected, is_limit and id fields.
                safeBrowserItem = new AppItem(getString(R.string.safe_browser),
                        "arx.net.safebrowser", 1, 0, 0);
                safeBrowserItem.setIcon(getResources().getDrawable(R.drawable.ic_safebrowser));
                apps.add(safeBrowserItem);

                safeVideosItem = new AppItem(getString(R.string.safe_videos),
                        "arx.net.safevideos", 1, 0, 0);
                safeVideosItem.setIcon(getResources().getDrawable(R.drawable.ic_safevideos));
                apps.add(safeVideosItem);
				for (int i1 = 0; i1 < em; i1++) {
					ResolveInfo ri = availableActivities.get(i1);

                    // Leaves out this app, the launcher, and the default dialer, phone and
                    // contacts packages, so none of them can be marked.
                    if(ri.activityInfo.packageName.equals(getPackageName())
                    || ri.activityInfo.packageName.equals(PhoneUtils.getLauncherPackageName(this))
                    || ri.activityInfo.packageName.equals(PhoneUtils.getDefaultDialerPackage(this))
                    || ri.activityInfo.packageName.equals(PhoneUtils.getDefaultPhonePackage(this))
                    || ri.activityInfo.packageName.equals(PhoneUtils.getDefaultContactsPackage(this)))
						continue;

					// The empty package name is replaced below by setLaunchComponent, with the
					// package of the launch component.
					AppItem card=new AppItem(ri.loadLabel(pm).toString(),
                            "",
							0, 0, 0);
					// The launch component pairs the application's package with the activity
					// class; the flags start it in a new task and reset that task if it already
					// exists.
					final ComponentName launchComponent = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
					card.setLaunchComponent(launchComponent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					card.setIcon(ri.activityInfo.loadIcon(pm));
					apps.add(card);
				}
			}
		}
	}

    /**
     * Only ever enables fast scroll; a short list leaves the current setting unchanged.
     */
    public void updateFastScroll() {
        if (apps.size() > 3) {
            setFastScrollMode(true);
        }
    }

    public void setFastScrollMode(boolean b) {
        // The always-visible call needs API 11 or higher, so older releases get plain fast scroll
        // only.
        listView.setFastScrollEnabled(b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listView.setFastScrollAlwaysVisible(b);
        }
    }

    /**
     * Holds the views of one row so that a recycled row skips the findViewById lookups; it is
     * stored as the row's tag.
     */
    private class ViewHolder {
		TextView label;
		myCheckBox checkBox;
		ImageView icon;
        SwitchCompat switchView;
        ImageView limitIcon;
	}

	/**
	 * The adapter reads rows from visibleApps, not from the list given to super. The private items
	 * copy is the source the filter searches.
	 */
	private class AppListAdapter extends ArrayAdapter<AppItem> {

        private Filter filter;
        private ArrayList<AppItem> items = new ArrayList<AppItem>();

        public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppItem> arrayList) {
            super(context, textViewResourceId, arrayList);
            // A separate list holding the same AppItem objects, so filtering never changes apps
            // itself.
            items.addAll(arrayList);
            visibleApps = arrayList;
        }

		/**
		 * Count and position lookups follow the filtered list, so row positions match what is on
		 * screen.
		 */
		@Override
		public int getCount() {
			return visibleApps.size();
		}

        @Override
        public AppItem getItem(int position) {
            return getAppAt(position);
        }

		public AppItem getAppAt(int position) {
			return visibleApps.get(position);
		}


        @Override
        public android.widget.Filter getFilter() {
            // The filter is created on first use and reused for every later query.
            if(filter == null) {
                filter = new AppFilter();
            }
            return filter;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and their holder built once; recycled rows reuse the holder
			// from the tag.
			if(convertView==null){
				final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.apps_cell, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.application_name_label);
				holder.checkBox = (myCheckBox) convertView.findViewById(R.id.checkBox1);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.switchView = (SwitchCompat) convertView.findViewById(R.id.switch1);
                holder.limitIcon = (ImageView) convertView.findViewById(R.id.limit_icon);
				convertView.setTag(holder);
                // On Lollipop and later, except on one brand checked by name, the right padding
                // becomes 20 dp for the checkbox and 12 dp for the switch; left, top and bottom
                // keep their values.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Build.BRAND.toLowerCase().equals("huawei")){
                    // left, top, right, bottom
                    holder.checkBox.setPadding(holder.checkBox.getPaddingLeft(),
                            holder.checkBox.getPaddingTop(),
                            (int)MainApplication.dpToPixels(getResources(), 20),
                            holder.checkBox.getPaddingBottom());
                    holder.switchView.setPadding(holder.switchView.getPaddingLeft(),
                            holder.switchView.getPaddingTop(),
                            (int)MainApplication.dpToPixels(getResources(), 12),
                            holder.switchView.getPaddingBottom());
                }

			}else{
				holder = (ViewHolder) convertView.getTag();
			}

            AppItem app = visibleApps.get(position);
            holder.label.setText(app.getLabel());
            holder.checkBox.setChecked(app.isHidden()); //i know its strangely named
            // The tags are set before setChecked. If the recycled row's old switch listener fires,
            // it reads the new tag and writes this item's own locked value back to it.
            holder.checkBox.setTag(app);
            holder.switchView.setTag(app);
            holder.switchView.setChecked(app.isLocked());
            if(app.isLocked())
                holder.limitIcon.setVisibility(View.VISIBLE);
            else
                holder.limitIcon.setVisibility(View.GONE);
            holder.icon.setImageDrawable(app.getIcon());

            // A fresh listener is set on every bind and replaces the previous one, so each switch
            // acts on the item currently in its tag.
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    Logger.logDebug("checknbox", "checked to " + isChecked);
                    AppItem app = (AppItem) buttonView.getTag();

                    // Climbs three parents from the switch to reach the row that holds limit_icon;
                    // this depends on how apps_cell nests its views.
                    View listRow = (View) buttonView.getParent().getParent().getParent();
                    ImageView icon = (ImageView) listRow.findViewById(R.id.limit_icon);
                    if(buttonView.isChecked()){
                        app.setLocked(true);
                        icon.setVisibility(View.VISIBLE);
                    }else{
                        app.setLocked(false);
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            });
            return convertView;
		}

        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread, as Filter
         * does. The search is a case-insensitive substring match on labels, so "ma" keeps both
         * "Maps" and "Gmail".
         */
        private class AppFilter extends android.widget.Filter {

            @Override
            protected FilterResults performFiltering(CharSequence chars) {
                FilterResults result = new FilterResults();
                String filterSeq = chars.toString().toLowerCase();

                // An empty query returns the whole items copy, restoring every row in its original
                // order.
                if(filterSeq != null && filterSeq.length() != 0) {
                    ArrayList<AppItem> filterList = new ArrayList<AppItem>();
                    ArrayList<AppItem> items = new ArrayList<AppItem>();
                    synchronized (this) {
                        // The search works on a snapshot of items, so it does not iterate the
                        // adapter's list directly.
                        items.addAll(AppListAdapter.this.items);
                    }
                    int count = items.size();
                    for(int i = 0; i < count; i++) {
                        AppItem app = items.get(i);
                        String filterableString = app.getLabel();

                        if(filterableString.toLowerCase().contains(filterSeq) ) {
                            filterList.add(app);
                        }
                    }
                    result.values = filterList;
                    result.count = filterList.size();
                } else {
                    synchronized (this) {
                        result.values = AppListAdapter.this.items;
                        result.count = AppListAdapter.this.items.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence chars, FilterResults result) {
                // Rows checked while filtered are the same AppItem objects held in apps, so their
                // changes are saved and uploaded too.
                visibleApps = (ArrayList<AppItem>) result.values;
                // When there are no rows, the data set is reported invalid rather than changed.
                if (result.count > 0) {
                    AppListAdapter.this.notifyDataSetChanged();
                } else {
                    AppListAdapter.this.notifyDataSetInvalidated();
                }
            }
        }

	}

	/**
	 * Tries Wi-Fi, then mobile, then the active network, and returns true as soon as one of them
	 * is connected. It is called on the UI thread from LoadAppsTask and on a worker thread from
	 * UploadTask.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm =  (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean connected;
	    NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			connected = true;
		}
		else{
			NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (mobileNetwork != null && mobileNetwork.isConnected()) {
				connected = true;
			}
			else{
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					connected = true;
				} else {
					connected = false;
				}
			}
		}
	    return connected;
	}

    class LoadAppsTask extends AsyncTask<String, String, String> {
        long startedAt;
        long finishedAt;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is made once and shared with the later tasks, which only change its
            // message.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(new ContextThemeWrapper(AppsActivity.this, R.style.Theme_Vanilla));
            SpannableString s = new SpannableString(getString(R.string.loading_app));
            s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            progressDialog.setMessage(s);
            progressDialog.setCancelable(false);
            progressDialog.show();

            startedAt = System.currentTimeMillis();
        }

        @Override
        protected String doInBackground(String... args) {
            // Queries the package manager and loads labels and icons off the UI thread.
            loadInstalledApps(true);
            return null;
        }

        /**
         * After completing background task
         * Dismiss the progress dialog and show the data in UI

         * */
        protected void onPostExecute(String file_url) {

            super.onPostExecute(file_url);
            limitSpinner = (Spinner) findViewById(R.id.spinner1);
            limitSwitch = (SwitchCompat) findViewById(R.id.limit_switch);

            // The listener is attached before loadLimitPrefs, so restoring the switch also sets
            // whether the spinner is enabled.
            limitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    limitSpinner.setEnabled(isChecked);
                }
            });

            loadLimitPrefs();
            // Opens the applications table; the merge below and both save paths use it.
            db = ContactsDatabase.getInstanceForTable(AppsActivity.this, "applications");

            // Offline, the stored picks are merged and the list is shown here, and the dialog is
            // dismissed. Online, the dialog stays open for LoadSettingsTask, which shows the list
            // when it ends.
            if(!isNetworkAvailable()){
                loadChildApps();

                // Each stored pick is compared with every entry by package name. A match copies
                // its category and can set hidden and locked to true, but never clears them.
                for(AppItem child: childApps){
                    for(AppItem a : apps){
                        if(child.getPackageName().equals(a.getPackageName())){
                            a.setCategory(child.getCategory());
                            if(child.isHidden())
                                a.setHidden(true);
                            if(child.isLocked())
                                a.setLocked(true);
                        }
                    }
                }

                setupList();

                try {
                    if(progressDialog!=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else{
                (new LoadSettingsTask()).execute();
            }

            finishedAt = System.currentTimeMillis();
        }
    }

    /**
     * Gson writes each entry as an object with the keys name, data, selected, is_limit, title and
     * id. selected carries the hidden flag, is_limit the locked flag and id the category.
     */
    class UploadEntry {
        UploadEntry(String pname, String label, String imgData, boolean selected, boolean limit, int category){
            this.name = pname;
            this.data = imgData;
            this.selected = selected;
            this.limit = limit;
            this.title = label;
            this.id = category;
        }

        @SerializedName("name") String name;
        @SerializedName("data") String data;
        @SerializedName("selected") boolean selected;
        @SerializedName("is_limit") boolean limit;
        @SerializedName("title") String title;
        @SerializedName("id") int id;
    }

    /**
     * Saves locally first, then, if allowed, uploads in two phases that are reported through
     * publishProgress; onUploadDone picks the outcome from the returned string.
     */
    class UploadTask extends AsyncTask<String, String, String> {
        long startedAt;
        long finishedAt;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null)
                progressDialog = new ProgressDialog(new ContextThemeWrapper(AppsActivity.this, R.style.Theme_Vanilla));
            SpannableString s = new SpannableString(getString(R.string.saving_clean));
            s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressDialog.setMessage(s);
            progressDialog.setCancelable(false);
            progressDialog.show();

            startedAt = System.currentTimeMillis();
        }

        @Override
        protected String doInBackground(String... args) {
            // The local table is written on every save, whether or not the upload then runs.
            saveApps();
            // The upload is skipped offline, or when the server picks were never loaded.
            // doInBackground then returns null, which onUploadDone handles as success and closes
            // the screen.
            if(isNetworkAvailable() && appsLoaded){

                publishProgress("img");
                ArrayList<UploadEntry> appList = new ArrayList<>();
                for(int i =0; i< apps.size(); i++){

                    Bitmap iconBm = toBitmap(apps.get(i).getIcon());
                    int iconSize = 48;
                    // Scales every icon to 48x48 so that all entries have the same size. PNG is
                    // lossless, so the quality value of 100 has no effect.
                    iconBm = Bitmap.createScaledBitmap(iconBm, iconSize, iconSize, true);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    iconBm.compress(Bitmap.CompressFormat.PNG, 100, output);

                    // Base64 DEFAULT inserts line breaks into the encoded text, and they are sent
                    // inside the data field.
                    String encodedIcon = android.util.Base64.encodeToString(output.toByteArray(), android.util.Base64.DEFAULT);

                    Logger.logInfo(apps.get(i).getCategory()+" "+ apps.get(i).getLabel()+" "+apps.get(i).isLocked());
                    appList.add(new UploadEntry(apps.get(i).getPackageName(),
                            apps.get(i).getLabel(),
                            encodedIcon,
                            apps.get(i).isHidden(),
                            apps.get(i).isLocked(),
                            apps.get(i).getCategory()));
                }

                publishProgress("upload");
                Logger.logDebug("email:", getSettings().getEmail());
                // The whole list becomes one JSON array string, sent as the json parameter.
                String json = (new GsonBuilder().create()).toJson(appList);

                JsonObject response = null;

                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", String.valueOf(getSettings().getUserId()));
                params.put("email", getSettings().getEmail());
                params.put("child", getSettings().getSavedChild());
                // "-1" when no child id was stored.
                params.put("child_id", ""+getSavedChildId());
                params.put("app_version", String.valueOf(getVersionCode()));
                params.put("device_type", String.valueOf(1));
                params.put("update_child_apps", "true");
                // The two built-in hidden flags are also sent on their own, as the strings "true"
                // or "false".
                params.put("safebrowser", "" + safeBrowserItem.isHidden());
                params.put("safevideos", "" + safeVideosItem.isHidden());

                if(limitSwitch.isChecked())
                    params.put("limit", "1");
                else
                    params.put("limit", "0");

                // The spinner position is sent one-based: position 0 becomes "1". LoadSettingsTask
                // subtracts 1 when it applies limit_time.
                params.put("limit_time", "" + (limitSpinner.getSelectedItemPosition()+1));
                params.put("json", json);

                try {
                    // An interrupted or failed request leaves response null, which returns "-1"
                    // below.
                    response = ActionManagerClient.jsonRequest(AppsActivity.this,
                            "upload_img.asp", params);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }

                if (response != null) {
                    // Response code 7 means the child is unknown; any other code closes the
                    // screen as an upload that worked.
                    if(response.has("code") && response.get("code").getAsInt() == 7)
                        return "fail";
                } else {
                    // no response, or an interrupted or failed request
                    return "-1";
                }

            }

            // null means either the upload succeeded or it was skipped.
            return null;
        }

        /**
         * Maps each phase name to its message; unlike onPreExecute, these messages have no font
         * span.
         */
        protected void showProgressMessage(String... message){
            if("img".equals(message[0]))
                progressDialog.setMessage(getString(R.string.up_prep));
            else if("upload".equals(message[0]))
                progressDialog.setMessage(getString(R.string.up_sync));
            super.onProgressUpdate(message);
        }

        /**
         * Runs on the UI thread, so the dialog can be updated from here.
         */
        protected void onProgressUpdate(String... message) {
            showProgressMessage(message);
        }

        /**
         * Called from onPostExecute on the UI thread. It dismisses the dialog first, then handles
         * "fail", "-1" or success.
         */
        protected void onUploadDone(String file_url) {
            super.onPostExecute(file_url);

            try {
                if(progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
            }

            if (file_url!= null && "fail".equals(file_url)) {
                Logger.logVerbose("error", getString(R.string.child_error));
                AlertDialog.Builder dialog = new AlertDialog.Builder(themeWrapper);
                dialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving after an unknown-child answer sends a LOCK broadcast with action
                        // EXIT, naming this screen as its origin, before closing.
                        Intent iLock = new Intent("LOCK");
                        iLock.putExtra("action", "EXIT");
                        iLock.putExtra("from", "AppsActivity Save postExecute");
                        sendBroadcast(iLock);
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                });
                dialog.setTitle(R.string.app_name).setCancelable(false).setMessage(R.string.child_error).setIcon(PhoneUtils.getAlertIconResource(AppsActivity.this)).show();
            } else if ("-1".equals(file_url)) {
                // The picks are saved on the phone; the screen stays open to send them again.
                Toast.makeText(AppsActivity.this, R.string.an_error_ocurred, Toast.LENGTH_LONG).show();
            } else {
                finishedAt = System.currentTimeMillis();
                // The built-in flags are stored only after a successful or skipped upload, then
                // the screen closes.
                SecurePreferences.Editor ee = prefs.edit();
                ee.putBoolean("isSelectedSafeBrowser", safeBrowserItem.isHidden());
                ee.putBoolean("isSelectedSafeVideos", safeVideosItem.isHidden());
                ee.commit();
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }

        }

        @Override
        protected void onPostExecute(final String file_url) {
                    onUploadDone(file_url);
        }
    }

    /**
     * Fetches this child's picks and limit settings from the server, merges them into apps, shows
     * the list and then stores the merged list locally.
     */
    class LoadSettingsTask extends AsyncTask<String, String, String> {
        long startedAt;
        long finishedAt;
        JSONObject childJson;
        String resultsJson;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null)
                progressDialog = new ProgressDialog(new ContextThemeWrapper(AppsActivity.this, R.style.Theme_Vanilla));
            SpannableString s = new SpannableString(getString(R.string.up_sync));
            s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressDialog.setMessage(s);
            progressDialog.setCancelable(false);
            progressDialog.show();

            startedAt = System.currentTimeMillis();
            // The empty string means no results were received; doInBackground checks it before
            // parsing.
            resultsJson = "";
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("userid", String.valueOf(getSettings().getUserId()));
                params.put("childid", String.valueOf(getSettings().getChildId()));
                params.put("app_version", String.valueOf(getVersionCode()));
                params.put("device_type", String.valueOf(1));

                // Request parameters are the user id, child id, app version and device type 1.
                JsonObject response = ActionManagerClient.jsonRequest(AppsActivity.this,
                        "read.asp", params);
                if(response!=null){
                    // results and child arrive as JSON text inside the response and are parsed
                    // again here.
                    resultsJson = response.get("results").getAsString();
                    childJson = new JSONObject(
                                response.get("child").getAsString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // With no results, apps keeps the values it was built with, including the built-in
            // entries.
            if(!"".equals(resultsJson)){

                childApps = new ArrayList<>();
                try {
                    JSONArray jArr = new JSONArray(resultsJson);
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        AppItem appItem = new AppItem(jObj.getString("name"),
                                jObj.getString("apackage"),
                                jObj.getInt("selected"),
                                jObj.getInt("is_limit"),
                                jObj.getInt("id"));
                        childApps.add(appItem);
                    }
                    // Server picks set hidden both ways but can only set locked to true. A
                    // JSONException from a bad entry skips this merge entirely, because it sits in
                    // the same try block as the parsing.
                    for (AppItem child : childApps) {
                        for (AppItem a : apps) {
                            if (child.getPackageName().equals(a.getPackageName())) {
                                a.setCategory(child.getCategory());

                                if (child.isHidden())
                                    a.setHidden(true);
                                else
                                    a.setHidden(false);

                                if (child.isLocked())
                                    a.setLocked(true);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * If childJson was never set or lacks a key, the exception is caught and the controls keep
         * the values from loadLimitPrefs.
         */
        protected void applySettings(String file_url) {
            super.onPostExecute(file_url);

                try {
                    // Any limit above 0 turns the limit on and enables the spinner.
                    if(childJson.getInt("limit")>0){
                        limitSpinner.setEnabled(true);
                        limitSwitch.setChecked(true);
                    }
                    else{
                        limitSpinner.setEnabled(false);
                        limitSwitch.setChecked(false);
                    }

                    // Converts the one-based limit_time to a spinner position: 3 selects position
                    // 2.
                    limitSpinner.setSelection((childJson.getInt("limit_time") - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }



            // The list is built only now, after the merge in doInBackground, so the rows show the
            // server picks.
            setupList();

            try {
                if(progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
            }

            finishedAt = System.currentTimeMillis();
            // This is set here whether or not the server answered, and it allows UploadTask to
            // upload.
            appsLoaded = true;

            (new SaveAppsTask()).execute();
        }

        @Override
        protected void onPostExecute(final String file_url) {
                    applySettings(file_url);
        }

    }

    /**
     * Writes the merged list to the local table on a worker thread, without a dialog.
     */
    class SaveAppsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            Logger.logDebug("doInBackground", "On doInBackground...");
            saveApps();
            return null;
        }

        protected void onSaveDone(Void file_url) {

            // Only the base post-execute step runs after the save.
            super.onPostExecute(file_url);
        }

        @Override
        protected void onPostExecute(Void file_url) {
            Logger.logDebug("onPostExecute", "onPostExecute");
                    onSaveDone(file_url);
        }
    }

}
