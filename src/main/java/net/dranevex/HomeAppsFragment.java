/*
 * Fetches from a remote service the child's allowed apps and a schedule of hours, keeps the apps
 * that are installed or built in, stores both, and shows the apps in a themed grid whose taps
 * launch them. Two runnables, posted from onCreate and again on local broadcasts, replace the
 * running AppsLoadTask or HoursLoadTask. Each task works in the background, and its result handler
 * then runs on the main thread. The app list is held through getItems/setItems. A failed online
 * load starts AppsReloadTask, which shows that held list instead. Taps record lastPackage and set
 * the count-limit flag from the item's lock state, and launchApp routes built-in entries to their
 * own activities.
 */
package net.dranevex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.safebrowser.BrowserActivity;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.ItemComparator;
import arx.net.dranevex.utils.LoadUrlsTask;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.ThemeConfig;
import arx.net.dranevex.videoplayer.VideosActivity;

import com.example.p4kwifimanager.WifiMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HomeAppsFragment extends ItemListFragment {

	/**
	 * Created on the thread that constructs the fragment; every refresh and every fallback start
	 * is posted through it, and onDestroy removes pending refresh posts from it.
	 */
	Handler handler;
	/**
	 * Only the most recent app load is referenced; the refresh runnable cancels it before
	 * replacing it, and onDestroy cancels it.
	 */
	AppsLoadTask appsTask;
	HoursLoadTask hoursTask;
	GridView gridView;
	View rootView;
	/**
	 * Index into ThemeConfig.appsLayouts and ThemeConfig.appsCellLayouts, so it must be valid for
	 * both arrays.
	 */
	int themeIndex;
	/**
	 * Baseline for the "unchanged" check in loadActiveApps, refreshed from getItems() before each
	 * comparison.
	 */
	List<AppItem> apps;
	AppListAdapter adapter;
	// fallback that shows the stored apps when the online load fails
	AppsReloadTask reloadTask;
	/**
	 * Package of the last grid entry tapped; empty means none since the last resume.
	 */
	String lastPackage;
	public static HomeAppsFragment newInstance() {
		HomeAppsFragment fragApps = new HomeAppsFragment();
		return fragApps;
	}
	/**
	 * A null adapter means no grid has been built yet, which makes the first successful load
	 * always store and show its list.
	 */
	public HomeAppsFragment() {
		adapter = null;
		handler = new Handler();
		lastPackage = "";
	}

	@Override
	public void onResume(){
	    // Cleared on resume, so onAppsLoaded only re-derives the count-limit flag for taps made
	    // since then.
	    lastPackage = "";
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Read here, but onCreateView replaces it before any view is inflated.
		themeIndex = Home.getIntPref("selectedTheme", getActivity());
		apps = new ArrayList<AppItem>();
		Logger.logDebug("safe browser", "" + AppConfig.safeBrowserEnabled);
		
		// If the previous load has finished, a new one starts only when a network is up, so the
		// held list stays shown while offline. With no task yet, or one still running, the old
		// task is cancelled and a new one starts whatever the network state. Any exception falls
		// back to cancel-and-restart. For example, the first run sees appsTask null and takes the
		// else branch.
		refreshAppsRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Kill any pending load request immediately
				try {
					if (appsTask != null
							&& appsTask.getStatus().equals(
									AsyncTask.Status.FINISHED)) {
						if (isNetworkAvailable()) {
							if (appsTask != null) {
								appsTask.cancel(true);
							}
							appsTask = new AppsLoadTask();
							appsTask.execute();
						}
					} else {
						try {
							if (appsTask != null) {
								appsTask.cancel(true);
							}
							appsTask = new AppsLoadTask();
							appsTask.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();

						if (appsTask != null) {
							appsTask.cancel(true);
						}
						appsTask = new AppsLoadTask();
						appsTask.execute();

					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
				
		};
	
		// Same scheme as refreshAppsRunnable, except that each new hours load is followed by a
		// LoadUrlsTask for the same user and child.
		refreshHoursRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Kill any pending load request immediately
				try {

					if (hoursTask != null
							&& hoursTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						if (isNetworkAvailable()) {
							if (hoursTask != null) {
								hoursTask.cancel(true);
							}
							hoursTask = new HoursLoadTask();
							hoursTask.execute();
							
							// Load Urls
							new LoadUrlsTask(getSettings().getUserId(),
									getSettings().getChildId(), getActivity())
									.execute(new String[0]);
						}
					} else {
						try {
							if (hoursTask != null) {
								hoursTask.cancel(true);
							}
							hoursTask = new HoursLoadTask();
							hoursTask.execute();
							
							//Load Urls
							new LoadUrlsTask(getSettings().getUserId(),
									getSettings().getChildId(), getActivity())
									.execute(new String[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					try {
					e.printStackTrace();
					
						if (hoursTask != null) {
							hoursTask.cancel(true);
						}
						hoursTask = new HoursLoadTask();
						hoursTask.execute();
						
						//Load Urls
						new LoadUrlsTask(getSettings().getUserId(),
								getSettings().getChildId(), getActivity())
								.execute(new String[0]);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				
				
			}
		};
				
			// Offline, both runs wait 5000 ms; because no task exists yet, they then take the else
			// branch and load regardless of the network.
			if (isNetworkAvailable()){
				handler.post(refreshAppsRunnable);	
				handler.post(refreshHoursRunnable);
			}
			else {
				handler.postDelayed(refreshAppsRunnable, 5000);	
				handler.postDelayed(refreshHoursRunnable, 5000);	
			}



		// The filter action only delivers the intent; its "message" extra picks the work.
		// onDestroy unregisters this receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
				new IntentFilter("updateApplication"));
	}

	/**
	 * Uses the attached activity's connectivity service, so it must only be called while the
	 * fragment is attached; "connecting" counts as available.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager  = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		setUserVisibleHint(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Prepare layout for theme
		themeIndex = AppConfig.defaultTheme;
		// themeIndex is taken from AppConfig.defaultTheme here, overriding the "selectedTheme"
		// value read in onCreate; getView uses the same index for cell layouts, so it must stay
		// inside both ThemeConfig arrays.
		rootView = inflater.inflate(ThemeConfig.appsLayouts[themeIndex], null);
		// Returns the ViewPager to page 1 when the host asks to go back to the start page, and to
		// page 0 otherwise.
		ImageView backToAllApps = (ImageView) rootView
				.findViewById(R.id.imageView2);
		backToAllApps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((Home)getActivity()).backToStartPage)
					((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(1);
				else
					((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(0);
			}
		});

		return rootView;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which yields false; a
	 * detached fragment also yields false.
	 */
	private boolean isPackageInstalled(String packagename) {
		boolean found = true;
		if (getActivity() != null) {
			try {
				PackageManager pm = getActivity().getPackageManager();
				pm.getPackageInfo(packagename,
						PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				found = false;
			}
		} else {
			found = false;
		}
		return found;
	}

	@Override
	public void onDestroy() {
		// Tasks are cancelled and pending runnables removed before super.onDestroy, so no new load
		// or fallback starts from queued work after this point.
		if (reloadTask != null){
			reloadTask.cancel(true);
			reloadTask = null;
		}
		if (appsTask != null){
			appsTask.cancel(true);
			appsTask = null;
		}
		if (hoursTask != null){
			hoursTask.cancel(true);
			hoursTask = null;
		}
		
		handler.removeCallbacks(refreshAppsRunnable);
		handler.removeCallbacks(refreshHoursRunnable);
		
		super.onDestroy();
		// Views are unbound only after the tasks are stopped, because their result handlers set an
		// adapter on gridView.
		if (gridView != null) {
			unbindViews(gridView);
		}
		gridView = null;
		adapter = null;
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				messageReceiver);
		System.gc();
	}

	/**
	 * Walks the tree depth first, detaching each background drawable's callback and emptying every
	 * ViewGroup. AdapterView subclasses are not emptied, because their removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindViews(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindViews(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Result protocol for onAppsLoaded: null means a list was stored and the grid must be rebuilt;
	 * "n" means nothing changed; "failed" means the fallback AppsReloadTask was already scheduled.
	 */
	class AppsLoadTask extends AsyncTask<String, Void, String> {
		long startTime;
		long endTime;
		String response;


		@Override
		protected String doInBackground(String... params) {
			return loadActiveApps(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAppsLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			response = "";

		}

		// Does the job of cpu and i/o bound tasks
		protected String loadActiveApps(String... params) {
			if (!isCancelled()) {
				try {
					Map<String, String> parameters = new HashMap<String, String>();
					
					parameters.put("userid", String.valueOf(getSettings().getUserId()));
					parameters.put("childid", String.valueOf(getSettings().getChildId()));
					parameters.put("app_version", String.valueOf(getVersionCode()));
					parameters.put("device_type", String.valueOf(1));

					com.google.gson.JsonObject jobj = ActionManagerClient.jsonRequest(getActivity(), "read_active.asp", parameters);

					if (jobj != null) {
						response = jobj.get("results").getAsString();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (reloadTask != null) {
						reloadTask.cancel(true);
					}
					reloadTask = new AppsReloadTask();
					// AsyncTask.execute must be called on the main thread, so the fallback is
					// started from the UI thread, through the fragment's handler, which outlives
					// the activity.
					handler.post(new Runnable() {
						@Override
						public void run() {
							reloadTask.execute();
						}
					});
					return "failed";
				}
				ArrayList<AppItem> remoteItems = new ArrayList<AppItem>();
				if (!"".equals(response)) {
					
					// The comparison below is made against the list held now, not against the one
					// captured at creation.
					if (getItems() != null) {
						apps = getItems();
					}
					try {
						JSONArray applications = new JSONArray(response);
						for (int i = 0; i < applications.length(); i++) {
							JSONObject jo = applications.getJSONObject(i);
							String packagename = jo.getString("apackage");
							// Entries for packages not on the device are dropped.
							if (isPackageInstalled(packagename)
									|| (packagename.equals("arx.net.safebrowser")) || (packagename.equals("arx.net.safevideos"))) { // internal apps are not installed packages
								AppItem item = new AppItem(
										jo.getString("name"),
										jo.getString("apackage"),
										jo.getInt("selected"),
										jo.getInt("is_limit"),
										jo.getInt("id")
										);
										
								remoteItems.add(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						if (reloadTask != null) {
							reloadTask.cancel(true);
						}
						reloadTask = new AppsReloadTask();
						handler.post(new Runnable() {
							@Override
							public void run() {
								reloadTask.execute();
							}
						});

						return "failed";
					}
					// Adds the browser entry here, unless the service listed it, so the comparison
					// below sees the same extra item the shown list carries.
					if (indexOfPackage(remoteItems, "arx.net.safebrowser") == -1)
						addSafeBrowserApp(remoteItems);
				}
				
				// The shortcut needs equal sizes, an existing grid and a match at every position.
				// For example, if held [A, B] and fetched [A, B] differ only in B's lock, sameApps
				// returns false and the new list is stored and shown.
				if ((apps.size() == remoteItems.size()) && adapter != null && sameApps(apps, remoteItems)){
					// nothing changed, skip saving and refreshing
					Logger.logVerbose("UPDATE","UPDATE IS THE SAME");
					return "n";
				}
				// With response empty, this stores an empty list unless the held list was empty
				// too and a grid already existed.
				setItems(remoteItems);
			}
			// A task cancelled before this method starts skips the fetch and reaches this save
			// with the held list unchanged.
			saveApps();
			return null;
			
		}
		
		/**
		 * Compares label, package and lock position by position and stops at the first mismatch.
		 * The caller must pass lists of equal size, because currentApps is indexed by lastApps'
		 * positions. Two empty lists compare as equal.
		 */
		public boolean sameApps(List<AppItem> lastApps,
				List<AppItem> currentApps) {
			boolean result = false;
			int itemsIndex = 0;

			for (AppItem item : lastApps) {
				if (currentApps.get(itemsIndex).getLabel()
						.equals(item.getLabel())
						&& currentApps.get(itemsIndex).getPackageName()
								.equals(item.getPackageName())
						&& currentApps.get(itemsIndex).isLocked() == item
								.isLocked()) {

				} else {
					return result;
				}
				itemsIndex++;
			}
			result = true;
			return result;
		}

		// Handle UI updates (must be called on main thread)
		protected void onAppsLoaded(String result) {
			super.onPostExecute(result);
			if (result == null) {

				if (!isAdded())
					return;
				Logger.logDebug("readit","LAST_APP_PRESSED_PKG:" + lastPackage + ", COUNT_LIMIT:" + AppSettings.isCountLimitEnabled());
				// The count-limit flag is set again from the refreshed lock of the last tapped
				// package, so a lock change fetched for it takes effect without a new tap.
				if (!"".equals(lastPackage)){
					List<AppItem> currentItems = getItems();
					for (AppItem item : currentItems){
						if (item.getPackageName().equals(lastPackage)){
							if (item.isLocked()){
								AppSettings.setCountLimitEnabled(true,"HomeApplications Loadonline onPostExecute");
							} else {
								AppSettings.setCountLimitEnabled(false,"HomeApplications Loadonline onPostExecute");
							}
							Logger.logWarning("readit", "Settings.COUNT_LIMIT " + AppSettings.isCountLimitEnabled());
							break;
						}
					}
				}
				// add Internal Apps at this point
				
				
				List<AppItem> remoteItems = getItems();
				// The built-in entries are added to the held list itself, which the adapter below
				// also receives.
				addWifiManagerApp(remoteItems);
				int videosIndex = indexOfPackage(remoteItems, "arx.net.safevideos");
				if (AppConfig.safeVideosEnabled && videosIndex == -1){
					addSafeVideosApp(remoteItems);
				} else if (videosIndex > -1){
					// A service-listed videos entry gets the same order, -3, that addSafeVideosApp
					// gives its own entry, so sorting places both alike.
					remoteItems.get(videosIndex).order = -3; // this will be moved to  the right place
				}
				
				int browserIndex = indexOfPackage(remoteItems, "arx.net.safebrowser");
				if (AppConfig.safeBrowserEnabled && browserIndex == -1){
					addSafeBrowserApp(remoteItems);
				} else if (browserIndex > -1){
					remoteItems.get(browserIndex).order = -4; // this will be moved to  the right place
				}
				
				
				// The sort is in place, so the adapter sees the held list in sorted order.
				Collections.sort(remoteItems, new ItemComparator());
				adapter = new AppListAdapter(getActivity(),
						R.layout.home_apps_cell, getItems());
	
				// Relies on rootView from onCreateView.
				gridView = (GridView) rootView.findViewById(R.id.GridView01);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						boolean canLaunch = false;
						// With the inactive-hours switch on, launches are refused inside inactive hours
						// with a toast.
						if (!AppConfig.inactiveHoursEnabled) {
							Logger.logDebug("inactive hours",
									"[outgoing] IS_INACTIVE_HOURS_ENABLED = false");
							canLaunch = true;

						} else {
							Logger.logDebug("inactive hours",
									"[outgoing] IS_INACTIVE_HOURS_ENABLED = true");
							if (MainApplication.isInInactiveHours()) {
								Logger.logDebug("inactive hours",
										"[outgoing] isInactiveHours = true");
								Toast.makeText(
										getActivity(),
										getString(R.string.apps_not_allowed),
										Toast.LENGTH_LONG).show();
								canLaunch = false;

							} else {
								Logger.logDebug("inactive hours",
										"[outgoing] isInactiveHours = false");
								canLaunch = true;
							}

						}
	
						if (canLaunch) {
							AppItem item = (AppItem) parent.getItemAtPosition(position);
							// Recorded before launching, so a later refresh can re-derive the
							// count-limit flag for this package.
							lastPackage = item.getPackageName();
						Logger.logDebug("limit","application " + item.getLabel() + " "
									+ item.isLocked() + ", IS_LIMIT_ENABLED:" + AppSettings.isLimitEnabled());
							// The flag is touched only while the limit setting is on; a locked
							// item turns counting on and an unlocked one turns it off.
							if (AppSettings.isLimitEnabled()) {
								if (item.isLocked()) {
									AppSettings.setCountLimitEnabled(
											true,"HomeApplications LoadOnLine");
								} else {
									AppSettings.setCountLimitEnabled(
											false,"HomeApplications LoadOnLine");
								}
							}
							// If launchApp throws, setCurrentActivity is skipped and the error is
							// only printed.
							try {
								launchApp(getActivity(), item.getPackageName());
								((Home)getActivity()).setCurrentActivity(item.getPackageName());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} // if no error
			endTime = System.currentTimeMillis();
		}
	}

	/**
	 * Fallback that shows the held list plus the built-in entries without any network call. The
	 * adapter is built in the background and installed on the main thread.
	 */
	class AppsReloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return reloadApps(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAppsReloaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Does the job of cpu and i/o bound tasks
		protected String reloadApps(String... params) {
			// When the task is cancelled or the fragment detached, the adapter is left as it was.
			if (!isCancelled() && isAdded()) {
				// add Internal Apps at this point, to a copy: the shown grid counts the held list
				
				
				List<AppItem> remoteItems = new ArrayList<AppItem>(getItems());
				addWifiManagerApp(remoteItems);
				int videosIndex = indexOfPackage(remoteItems, "arx.net.safevideos");
				if (AppConfig.safeVideosEnabled && videosIndex == -1){
					addSafeVideosApp(remoteItems);
				} else if (videosIndex > -1){
					// The copy is shallow, so this order change also applies to the item in the
					// held list.
					remoteItems.get(videosIndex).order = -3; // this will be moved to  the right place
				}
				
				int browserIndex = indexOfPackage(remoteItems, "arx.net.safebrowser");
				if (AppConfig.safeBrowserEnabled && browserIndex == -1){
					addSafeBrowserApp(remoteItems);
				} else if (browserIndex > -1){
					remoteItems.get(browserIndex).order = -4; // this will be moved to  the right place
				}
				
				
				Collections.sort(remoteItems, new ItemComparator());
				adapter = new AppListAdapter(getActivity(),
						R.layout.home_apps_cell, remoteItems);
			}
			return null;
		}

		// Handle UI updates (must be called on main thread)
		protected void onAppsReloaded(String result) {
			super.onPostExecute(result);
			// A detached fragment may have no activity or view to update.
			if (!isAdded())
				return;

			gridView = (GridView) rootView.findViewById(R.id.GridView01);
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Unlike the listener built in onAppsLoaded, this one launches without
					// consulting inactive hours.
					AppItem item = (AppItem) parent
							.getItemAtPosition(position);
					lastPackage = item.getPackageName();
					Logger.logDebug("limit", "application " + item.getLabel() + " " + item.isLocked());
					
					if (AppSettings.isLimitEnabled()) {
						if (item.isLocked()) {
							AppSettings.setCountLimitEnabled(true, "HomeApplications Load");
						} else {
							AppSettings.setCountLimitEnabled(false, "HomeApplications Load");
						}
					}
					
					Intent intent = new Intent();
					try {
						launchApp(getActivity(), item.getPackageName());
						((Home)getActivity()).setCurrentActivity(item.getPackageName());
						startActivity(intent);
					} catch (Exception e4) {

					}
				}
			});

		}
	}

	/**
	 * Senders must supply the "message" extra, since a switch on a null String throws
	 * NullPointerException; values not listed here do nothing.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			Logger.logDebug("onReceive", "onReceive called on "
					+ this.getClass().toString() + " with message " + message);
			switch (message) {
			case "updateHOURS":
				handler.post(refreshHoursRunnable);
				break;
			case "updateApplication":
				handler.post(refreshAppsRunnable);
				break;
			case "updateURLS":
				// Runs at once rather than through the handler, with the current user and child
				// ids.
				new LoadUrlsTask(getSettings().getUserId(), getSettings().getChildId(), getActivity()).execute(new String[0]);
				break;
			}
		}

		
	};
	
	/**
	 * Assigned in onCreate; the broadcast receiver and onDestroy depend on that having happened.
	 */
	Runnable refreshAppsRunnable, refreshHoursRunnable;

	/**
	 * Set on each saveApps call.
	 */
	ContactsDatabase appDatabase;

	/**
	 * Keeps its own copy of the items for getView, while the superclass holds the passed list for
	 * counts and getItemAtPosition.
	 */
	private class AppListAdapter extends ArrayAdapter<AppItem> {

		private List<AppItem> items = new ArrayList<AppItem>();
		private PackageManager packageManager;

		public AppListAdapter(Context context, int textViewResourceId,
				List<AppItem> objects) {

			super(context, textViewResourceId, objects);
			// Needs an attached activity when constructed, including when AppsReloadTask builds it
			// in the background.
			packageManager = getActivity().getPackageManager();
			items.addAll(objects);
			Logger.logDebug("Loaded Apps", "size:" + objects.size());
		}

		private class ViewHolder {

			TextView label;
			ImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder holder;
			// Cells are inflated once and then reused through the ViewHolder stored in the view's
			// tag.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(ThemeConfig.appsCellLayouts[themeIndex], null);
				holder = new ViewHolder();

				holder.label = (TextView) view
						.findViewById(R.id.application_name_label);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			AppItem info = items.get(position);
			if (info != null) {
				try {

					// The label is set before the icon lookup, so it shows even when the lookup
					// fails.
					holder.label.setText(info.getLabel());
					// getApplicationIcon throws for packages not on the device, which sends the
					// built-in entries to the bundled drawables below.
					holder.icon.setImageDrawable(packageManager
							.getApplicationIcon(info.getPackageName()));

				} catch (Exception e) {
					// icon not found or package does not exist (due to internal
					// apps)
					switch (info.getPackageName()) {
					case "arx.net.safebrowser":
						holder.icon.setImageResource(R.drawable.ic_safebrowser);
						break;
					case "arx.net.safevideos":
						holder.icon.setImageResource(R.drawable.ic_safevideos);
						break;
					case "com.example.p4kwifimanager":
						holder.icon.setImageResource(R.drawable.icn_tabbar);
						break;
					default:
						// Other entries fall back to their own icon only when their category is
						// negative.
						if (info.getCategory() < 0) {
							holder.icon.setImageDrawable(info.getIcon());
						}
						break;
					}
				}
			}
			return view;
		}
	}

	/**
	 * Inserts at the front only while the browser flag is on. The sixth argument, -4, is the order
	 * onAppsLoaded also gives a service-listed browser entry.
	 */
	private List<AppItem> addSafeBrowserApp(List<AppItem> items) {
		Logger.logDebug("Loaded Apps", "size:" + items.size());
		if (AppConfig.safeBrowserEnabled) {

			AppItem app = new AppItem(getString(R.string.safe_browser),
					"arx.net.safebrowser", 0, 0, 0, -4);

			app.setIcon(getResources().getDrawable(R.drawable.ic_safebrowser));
			items.add(0, app);
		}
		Logger.logDebug("Loaded Apps", "size after:" + items.size());
		return items;
	}

	/**
	 * Same as addSafeBrowserApp, with order -3 and the videos flag.
	 */
	private List<AppItem> addSafeVideosApp(List<AppItem> items) {
		Logger.logDebug("Loaded Apps", "size:" + items.size());
		if (AppConfig.safeVideosEnabled) {
			
			AppItem app = new AppItem(getString(R.string.safe_videos),
					"arx.net.safevideos", 0, 0, 0, -3);
			
			app.setIcon(getResources().getDrawable(R.drawable.ic_safevideos));
				
			items.add(0, app);
		}
		Logger.logDebug("Loaded Apps", "size after:" + items.size());
		return items;
	}

	
	/**
	 * Added on every load and reload unless the list holds it already; unlike the browser and
	 * videos entries it depends on no config flag.
	 */
	private List<AppItem> addWifiManagerApp(List<AppItem> items) {
		Logger.logDebug("Loaded Apps", "size:" + items.size());
		// Order -5, below the videos and browser entries' values.
		AppItem app = new AppItem(getString(R.string.wifi_app_name),
				"com.example.p4kwifimanager", 0, 0, 0, -5);
		
		app.setIcon(getResources().getDrawable(R.drawable.icn_tabbar));
			
		// The duplicate check keeps repeated loads and reloads from adding a second entry.
		if (indexOfPackage(items, "com.example.p4kwifimanager") == -1)
			items.add(0, app);

		Logger.logDebug("Loaded Apps", "size after:" + items.size());
		return items;
	}
	
	/**
	 * Replaces the whole applications table with the held list. A failure part way leaves only the
	 * rows inserted before it, and the error is only printed.
	 */
	private void saveApps() {
		// saving in sql
		try {
			appDatabase = ContactsDatabase.getInstanceForTable(getActivity(),
					"applications");
			appDatabase.deleteApplications();
			for (int i = 0; i < getItems().size(); i++) {
				appDatabase.insertApplication((AppItem) getItems().get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search that returns the first match's index, or -1 when absent.
	 */
	private int indexOfPackage(List<AppItem> list, String packagename){
		int index = 0;
		for (AppItem item : list){
			if (item.getPackageName().equals(packagename))
				return index;
			
			index ++;
		}
		return -1;
	}
	
	/**
	 * Fetches the schedule from read_hours.asp with is_update set, and replaces the stored hours
	 * only when the reply parses completely.
	 */
	class HoursLoadTask extends AsyncTask<String, Void, String> {
		long startTime;
		long endTime;
		String response;

		@Override
		protected String doInBackground(String... params) {
			return loadHours(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onHoursResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			response = "";

		}

		// Does the job of cpu and i/o bound tasks
		protected String loadHours(String... params) {
			if (!isCancelled()) {
				try {

					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("userid", String.valueOf(getSettings().getUserId()));
					parameters.put("childid", String.valueOf(getSettings().getChildId()));
					parameters.put("app_version", String.valueOf(getVersionCode()));
					parameters.put("device_type", String.valueOf(1));
					parameters.put("is_update", "true");
					com.google.gson.JsonObject jobj = ActionManagerClient.jsonRequest(getActivity(), "read_hours.asp", parameters);
					// Request errors leave response empty, which skips the parser and keeps the
					// stored hours.
					response = "";
					if (jobj != null) {
						response = jobj.get("results").getAsString();
					} 

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This part here is the response parser
				if (!"".equals(response)) {
					Logger.logDebug("result", response);
					ArrayList<MessageRecord> remoteHours = new ArrayList<MessageRecord>();
					try {
						JSONArray hours = new JSONArray(response);
						for (int i = 0; i < hours.length(); i++) {

							JSONObject jo = hours.getJSONObject(i);
							MessageRecord hour = new MessageRecord(
									jo.getString("id"),
									jo.getString("name"),
									jo.getString("time_from"),
									jo.getString("time_to"),
									jo.getString("days"),
									jo.getInt("enabled")

							);
							Logger.logDebug("added", "name:"
									+ hour.getName());
							remoteHours.add(hour);
						}
						// Reached only after every element has parsed; a JSONException at any
						// element keeps the previous hours.
						saveHours(remoteHours);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
			return null;
		}

		// Handle UI updates (must be called on main thread)
		protected void onHoursResult(String result) {
			super.onPostExecute(result);
			endTime = System.currentTimeMillis();
		}

	}

	/**
	 * Clears the stored hours, adds each record, and then reloads the inactive-hours state. The
	 * reload runs even when adding failed, so the inactive-hours check reflects whatever was
	 * stored.
	 */
	private void saveHours(ArrayList<MessageRecord> hours) {
		// saving in sql
		try {
			MainApplication.flushHours();
			
			for (int i = 0; i < hours.size(); i++) {
				Logger.logDebug("SAVESQL hours", "name:" + hours.get(i).getName() + "id:" + hours.get(i).getId());
				MainApplication.addActiveHours(hours.get(i));
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainApplication.reloadInactiveHours();
	}
		

	
	/**
	 * Built-in entries open their own activities; any other package opens through its launcher
	 * intent. getLaunchIntentForPackage returns null for a package without a launcher activity,
	 * and the resulting exception reaches the caller's try block.
	 */
	public void launchApp(Context c, String packagename) {

		switch (packagename) {
		case "arx.net.safebrowser":
			Intent bi = new Intent(getActivity(), BrowserActivity.class);
			// Keeps the browser out of the recent-apps list.
			bi.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			bi.putExtra("childid", getSettings().getChildId());
			bi.putExtra("uuid", getSettings().getUuid());	
			bi.putExtra("id", getSettings().getUserId());
			
			startActivity(bi);
			break;
		case "arx.net.safevideos":
			// the YouTube service must be usable before the videos screen opens
			com.google.android.youtube.player.YouTubeInitializationResult serviceResult = com.google.android.youtube.player.YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
			// A user-recoverable error shows the service's dialog (request code 1) instead of
			// opening; any other result, success included, opens the videos screen.
			if (serviceResult.isUserRecoverableError()){
				serviceResult.getErrorDialog(getActivity(), 1).show();
				break;
			} else {
				Intent vi = new Intent(getActivity(), VideosActivity.class);
				vi.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				startActivity(vi);
				break;
			}
			
		case "com.example.p4kwifimanager":
			Intent wi = new Intent(getActivity(), WifiMainActivity.class);
			startActivity(wi);
			break;
		default:
			Intent i = c.getPackageManager()
					.getLaunchIntentForPackage(packagename);

			// NEW_TASK lets the launch start from any Context, and RESET_TASK_IF_NEEDED resets the
			// app's task when it is brought to the front.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			c.startActivity(i);
			break;
		}

		return;

	}	
}
