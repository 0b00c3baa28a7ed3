/*
 * Holds process-wide app state: a static self-reference set in the constructor, lazily created
 * preference stores, and in-memory caches that onCreate loads from four ContactsDatabase tables
 * (active hours, whitelist URLs, contacts, checked applications). When the application list goes
 * through setApplications, it is filtered to installed packages. It then rebuilds two derived
 * caches, a package-name list and a package-to-locked map, appends packages taken from Home's
 * static fields, and sends a local broadcast. Static helpers read and write active-hour records
 * through the shared hours database and decide whether the current time falls in an enabled range
 * for today. The hours database is set only in onCreate, so every static hours helper sees null
 * until then.
 */
package net.dranevex;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import arx.net.cosmotesmile.R;

import arx.net.dranevex.model.KeyValue;
import arx.net.dranevex.utils.ItemComparator;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.UserPrefs;

import com.google.common.collect.Maps;
import com.securepreferences.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainApplication extends Application {

	/**
	 * Assigned in the constructor, so getInstance returns null until the framework has constructed
	 * the Application object.
	 */
	protected static MainApplication instance;
	ContactsDatabase contactsDatabase;
	/**
	 * Filled in onCreate or lazily by getContacts; setContacts replaces it without writing
	 * anything to the database.
	 */
	public List<Contact> contacts;
	ContactsDatabase applicationsDatabase;
	/**
	 * onCreate stores the checked applications exactly as read, but any list passed through
	 * setApplications is first filtered to installed packages.
	 */
	public List<AppItem> applications;
	/**
	 * Derived from applications by reloadApplicationData and then extended with the whitelist
	 * packages; each reload builds a new list, so anything added with addApplicationPackage lasts
	 * only until the next reload.
	 */
	public ArrayList<String> applicationPackages;

    /**
     * Created lazily by getPreferences and kept for the life of the process.
     */
    private SecurePreferences preferences;
    private UserPrefs storage;
    private boolean initialized;
	
	/**
	 * Package name to locked flag for each application; rebuilt together with applicationPackages,
	 * but the whitelist packages are never put here.
	 */
	private HashMap<String, Boolean> applicationLimits;

    public static int selectedIndex = -1;
    public static int defaultIndex = -1;
    /**
     * applyDimension multiplies by the display density, so a value of 0 dp gives 0 pixels on any
     * screen.
     */
    public static int zeroDpInPixels;
    /**
     * Static handles shared by the static helpers below; each helper checks for null before using
     * hoursDatabase.
     */
    static ContactsDatabase hoursDatabase, whitelistDatabase;
    /**
     * Cached rows of the active_hours table; null means not loaded, and getInactiveHours then
     * reloads it from hoursDatabase.
     */
    static ArrayList<MessageRecord> inactiveHours;
    public static ArrayList<String> whitelistUrls;
    static ArrayList<String> whitelist;
    public static boolean localeForced = false;
    /**
     * -1 means not read yet; getVersionCode fills it on the first successful lookup and leaves it
     * at -1 when the lookup fails, so the next call tries again.
     */
    public int versionCode = -1;

    private KeyValue policy;

    public MainApplication() {
		Logger.logVerbose("MainApplication constructor");
		instance = this;
	}

	public static MainApplication getInstance() {
		return instance;
	}

    public SecurePreferences getPreferences() {
        if (preferences == null) {
            preferences = new SecurePreferences(this);
        }
        return preferences;
    }

    public void initStorage() {
        // Builds a new UserPrefs on every call, replacing any store created earlier.
        storage = new UserPrefs(this);
    }

    public UserPrefs getStorage() {
        if (storage == null) {
            initStorage();
        }
        return storage;
    }

    public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Trust managers are set up before any table is read.
        PhoneUtils.initTrustManagers(this);

		// Each table gets its own handle from getInstanceForTable, and its rows are read at once,
		// so the getters and static helpers start with filled caches.
		hoursDatabase = ContactsDatabase.getInstanceForTable(this, "active_hours");
		inactiveHours = hoursDatabase.getActiveHours();

		whitelistDatabase = ContactsDatabase.getInstanceForTable(this, "whitelist_url");
        whitelist = whitelistDatabase.getWhitelistUrls();

		contactsDatabase = ContactsDatabase.getInstanceForTable(this, "contacts");
		contacts = contactsDatabase.getAllContacts(this);

		applicationsDatabase = ContactsDatabase.getInstanceForTable(this, "applications");
		// Stored without filterApplications and without building the package caches;
		// getApplicationPackages or getApplicationLimits build those on first use.
		applications = applicationsDatabase.getCheckedApplications();

        // Only a log line: no locale is changed here, and localeForced keeps its false value.
        Logger.logInfo("Locale", "Forcing locale false");

        zeroDpInPixels = (int) MainApplication.dpToPixels(getResources(), 0);
	}

    public int getVersionCode() {
        if (versionCode == -1) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_META_DATA);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                // On NameNotFoundException the error is logged and the cached -1 is returned.
                Log.e(this.getClass().getSimpleName(), "Name not found",
                        ex);
            }
        }
        return versionCode;
    }

    /**
     * Scales by the screen density and returns the unrounded float; for example, 16 dp at density
     * 2.0 gives 32.0.
     */
    public static float dpToPixels(Resources resources, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,resources.getDisplayMetrics());
    }

	/**
	 * Returns the static handle, or null with a log line when onCreate has not set it yet.
	 */
	public static ContactsDatabase getHoursDatabase() {
		if (hoursDatabase != null) {
			return hoursDatabase;
		}
		Logger.logVerbose("db_hours is null");
		return null;
	}

	public ContactsDatabase getContactsDatabase() {
		if (contactsDatabase != null){
			Logger.logInfo("Contacts Iml.", "getContactsDatabase inst");
			return contactsDatabase;
		}else {
			Logger.logInfo("Contacts Iml.", "getContactsDatabase create");
			// The new handle is returned but not stored in the field, so each call made while the
			// field is null asks getInstanceForTable again.
			return (ContactsDatabase.getInstanceForTable(this, "contacts"));
		}
	}

	public List<Contact> getContacts() {
		if (contacts != null){
			Logger.logInfo("Contacts Iml.", "getContacts inst");
			return contacts;
		}else {
			Logger.logInfo("Contacts Iml.", "getContacts create");
            // The loaded list is kept, so later calls return the same cached list.
            contacts = getContactsDatabase().getAllContacts(this);
			return contacts;
        }
	}

	public void setContacts(List<Contact> contacts) {
		Logger.logInfo("Contacts Iml.", "setContacts");
		this.contacts = contacts;
	}

	public ContactsDatabase getApplicationsDatabase() {
		if (applicationsDatabase != null){
			Logger.logInfo("Applications Iml.", "getApplicationDatabase inst");
			return applicationsDatabase;
		}else {
			Logger.logInfo("Applications Iml.", "getApplicationDatabase create");
			// As in getContactsDatabase, this handle is not kept in applicationsDatabase.
			return (ContactsDatabase.getInstanceForTable(this, "applications"));
		}
	}

	/**
	 * Logs the whole list on every call, including the call made inside reloadApplicationData's
	 * loop.
	 */
	public List<AppItem> getApplications() {
		if (applications != null){
            logApplications();
			return applications;
		}else {
			Logger.logInfo("Applications Iml.", "getApplications create");
            // Going through setApplications means a lazily loaded list is filtered and the package
            // caches are built as well.
            setApplications(getApplicationsDatabase().getCheckedApplications());
            logApplications();
			return applications;
        }
    }

    public void setApplications(List<AppItem> applications) {
        Logger.logInfo("Applications Iml.", "setApplications");
        // The filtered list must be stored before reloadApplicationData runs. That method iterates
        // getApplications, which would otherwise find the field null and call setApplications
        // again.
        this.applications = filterApplications(applications);
        reloadApplicationData();
        logApplications();
    }

	public void addApplicationPackage(String packageName) {
		Logger.logInfo("Applications Iml.", "addApplicationPackage");
        // Appends without checking for duplicates; if the list is null, reloadApplicationData
        // builds it first.
        this.getApplicationPackages().add(packageName);
	}

	public ArrayList<String> getApplicationPackages() {
		if (applicationPackages != null){
            return applicationPackages;
        } else {
            Logger.logInfo("Applications Iml.", "getApplicationPackages new");
            // Building the caches also sends the application_update broadcast as a side effect.
            reloadApplicationData();
            return applicationPackages;
		}
	}

	public HashMap<String, Boolean> getApplicationLimits() {
		if (applicationLimits != null){
			return applicationLimits;
		}else {
			Logger.logInfo("Applications Iml.", "getApplicationLimitMaps new");
            reloadApplicationData();
            return applicationLimits;
		}
	}

	/**
	 * Reads the field directly, so it is called only after applications has been set.
	 */
	private void logApplications() {
		Logger.logError("Applications Iml.", "********** APPLICATIONS START **********");
		for (AppItem appItem : this.applications) {
			Logger.logError("Applications Iml.", appItem.getLabel());
		}
		Logger.logError("Applications Iml.", "********** APPLICATIONS END **********");
	}

	/**
	 * Both caches are rebuilt from scratch, and the default whitelist packages are added to them
	 * again. The size passed is always 0 here because the list was just created.
	 */
	private void reloadApplicationData() {
        this.applicationPackages = new ArrayList<>();
        this.applicationLimits = Maps.newHashMapWithExpectedSize(applicationPackages.size());

        // When a package appears twice in the list, the map keeps the locked flag of its last
        // entry.
        for (AppItem appItem : getApplications()) {
            applicationPackages.add(appItem.getPackageName());
            applicationLimits.put(appItem.getPackageName(), appItem.isLocked());
        }
        // Runs after the loop, so the whitelist packages go into applicationPackages only and have
        // no entry in applicationLimits.
        addDefaultWhitelist();
        // Local broadcast that lets in-process receivers refresh after the caches change; the
        // action name and the message extra are what they match on.
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("message", "application_update");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private List<AppItem> filterApplications(List<AppItem> appItems) {
        // Receives, in input order, the items whose package is installed, plus the built-in
        // browser and video entries even when those are not installed; this is the list the method
        // returns.
        List<AppItem> installedItems = new ArrayList<>();

        for (AppItem appItem : appItems) {
            String appPackage = appItem.getPackageName();
            if (isPackageInstalled(appPackage) ||
                    appPackage.equals("arx.net.safebrowser") ||
                    appPackage.equals("arx.net.safevideos") ) {
                installedItems.add(appItem);
            }
        }
        addWifiManager(appItems);

        // A missing video entry is inserted when AppConfig enables it; an existing entry has its
        // order forced to -3.
        int videosIndex = indexOfPackage(appItems, "arx.net.safevideos");
        if (AppConfig.safeVideosEnabled && videosIndex == -1) {
            addSafeVideos(appItems);
        } else if (videosIndex > -1) {
            appItems.get(videosIndex).order = -3;
        }

        // The browser entry is handled the same way as the video entry, with order -4.
        int safeIndex = indexOfPackage(appItems, "arx.net.safebrowser");
        if (AppConfig.safeBrowserEnabled && safeIndex == -1) {
            addSafeBrowser(appItems);
        } else if (safeIndex > -1) {
            appItems.get(safeIndex).order = -4;
        }

        Collections.sort(appItems, new ItemComparator());
        return installedItems;
    }

    /**
     * Linear scan that returns the first matching index or -1; for example, searching [wifi,
     * browser] for the browser package gives 1.
     */
    private int indexOfPackage(List<AppItem> appItems, String packageName) {
        int index = 0;
        for (AppItem appItem : appItems) {
            if (appItem.getPackageName().equals(packageName)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Checks AppConfig again, so a call made while the feature is disabled leaves the list
     * unchanged; returns the same list it was given, with the entry at the front.
     */
    private List<AppItem> addSafeBrowser(List<AppItem> appItems) {
        Logger.logDebug("Loaded Apps", "size:" + appItems.size());

        if (AppConfig.safeBrowserEnabled) {
            AppItem safeBrowser = new AppItem(getString(R.string.safe_browser), "arx.net.safebrowser", 0, 0, 0, -4);
            safeBrowser.setIcon(getResources().getDrawable(R.drawable.ic_safebrowser));
            appItems.add(0, safeBrowser);
        }

        Logger.logDebug("Loaded Apps", "size after:" + appItems.size());
		return appItems;
	}

	/**
	 * Same as addSafeBrowser, but with the video entry and order -3.
	 */
	private List<AppItem> addSafeVideos(List<AppItem> appItems) {
		Logger.logDebug("Loaded Apps", "size:" + appItems.size());

        if (AppConfig.safeVideosEnabled) {
            AppItem safeVideos = new AppItem(getString(R.string.safe_videos), "arx.net.safevideos", 0, 0, 0, -3);
            safeVideos.setIcon(getResources().getDrawable(R.drawable.ic_safevideos));
            appItems.add(0, safeVideos);
        }
        Logger.logDebug("Loaded Apps", "size after:" + appItems.size());
		return appItems;
	}

	/**
	 * Unlike the other two, this inserts its entry unconditionally, with order -5, at index 0.
	 */
	private List<AppItem> addWifiManager(List<AppItem> appItems) {
		Logger.logDebug("Loaded Apps", "size:" + appItems.size());
        AppItem wifiManager = new AppItem(getString(R.string.wifi_app_name), "com.example.p4kwifimanager", 0, 0, 0, -5);
		wifiManager.setIcon(getResources().getDrawable(R.drawable.icn_tabbar));
        appItems.add(0, wifiManager);
        Logger.logDebug("Loaded Apps", "size after:" + appItems.size());
		return appItems;
	}

	/**
	 * Get (and add) whitelist system app package names 
	 */
	private void addDefaultWhitelist() {
		// Each keyboard, viewer, camera and map package found in Home's static fields is appended
		// to applicationPackages; null or empty fields are skipped with a log line, and repeats
		// are appended again.
		Logger.logInfo("addDefaultWhitelist", "Adding whitelist package names...");

        if (getApplications() != null) {
            // Get keyboard app
            if (Home.keyboardPackage != null && Home.keyboardPackage.length() > 0) {
                addApplicationPackage(Home.keyboardPackage);
                Logger.logInfo("addDefaultWhitelist", "keyboard added " + Home.keyboardPackage);
            }
            if (Home.viewerApps != null && Home.viewerApps.size() > 0) {
                for (String viewer : Home.viewerApps) {
                    addApplicationPackage(viewer);
                    Logger.logInfo("addDefaultWhitelist", "gallery added " + viewer);
                }
            } else {
                Logger.logVerbose("addDefaultWhitelist", "no gallery apps found");
            }
            if (Home.cameraApps != null && Home.cameraApps.size() > 0) {
                for (String camera : Home.cameraApps) {
                    addApplicationPackage(camera);
                    Logger.logInfo("addDefaultWhitelist", "camera added " + camera);
                }
            } else {
                Logger.logVerbose("addDefaultWhitelist", "no camera apps found");
            }
            if (Home.mapApps != null && Home.mapApps.size() > 0) {
                for (String map : Home.mapApps) {
                    addApplicationPackage(map);
                    Logger.logInfo("addDefaultWhitelist", "map added " + map);
                }
            } else {
                Logger.logVerbose("addDefaultWhitelist", "no map apps found");
            }
        }
	}

    /**
     * Checks if package is installed in system
     * @return boolean showing if package is installed
     */
    private boolean isPackageInstalled(String packagename) {
	    try {
	        // Only NameNotFoundException counts as not installed; any other exception propagates
	        // to the caller.
	        getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}

	public static MessageRecord getActiveHours(int recordId) {
		// getHoursDatabase returns the same static handle, so this assignment changes nothing; the
		// result is null only before onCreate.
		hoursDatabase = getHoursDatabase();
		if(hoursDatabase != null)
			return hoursDatabase.getActiveHour(recordId);
		Logger.logVerbose("ActiveHours", "db_hours is null");
		return null;
	}

	/**
	 * Update our local copy of inactive hours.
	 * @param inactiveHoursList
	 */
	public static void setInactiveHours(ArrayList<MessageRecord> inactiveHoursList) {
		// Keeps a reference to the caller's list itself, so later changes the caller makes to that
		// list show up here.
		inactiveHours = inactiveHoursList;
	}

	/**
	 * Returns an cached list of active hours records.
	 * @return inactiveHours list
	 */
	public static ArrayList<MessageRecord> getInactiveHours() {
		// Returns null when the cache was cleared and onCreate has not set hoursDatabase.
		if(inactiveHours != null)
			return inactiveHours;
		else if(hoursDatabase != null){
			setInactiveHours(hoursDatabase.getActiveHours());
			return inactiveHours;
		}
		return null;
	}

	/**
	 * Resets cached active hours.
	 */
	public static void clearInactiveHours() {
		// The next getInactiveHours call reloads the records from hoursDatabase.
		inactiveHours = null;
	}
	/**
	 * Deletes all active hours records.
	 */
	public static void flushHours() {
		// Deletes rows only; the cache keeps the old records until clearInactiveHours or
		// reloadInactiveHours is called.
		if(hoursDatabase != null)
			hoursDatabase.deleteActiveHours();
	}
	
	/**
	 * Fetches the existing active hours records from the database.
	 */
	public static void reloadInactiveHours() {
		if(hoursDatabase != null) {
			Logger.logInfo("getAllInactiveHours updated from database");
			inactiveHours = hoursDatabase.getActiveHours();
		} else 
			Logger.logVerbose("db_hours is null");
	}

	/**
	 * Inserts an active hours record.
	 * @param entry
	 */
	public static void addActiveHours(MessageRecord entry) {
		// Writes to the database only; the cached list does not see the new entry until it is
		// reloaded.
		if(hoursDatabase != null)
			hoursDatabase.insertActiveHour(entry);
		else
			Logger.logVerbose("db_hours is null");
	}
	

	@Override
	public void onTerminate() {
		if(hoursDatabase != null)
		hoursDatabase.close();
		if(whitelistDatabase != null)
		whitelistDatabase.close();
		if(contactsDatabase != null)
		contactsDatabase.close();
		if(contactsDatabase != null)
		applicationsDatabase.close();

		super.onTerminate();
	}

	/**
	 * Indicates if we are currently in any inactive hours range  
	 * @return inactiveHours
	 */
    public static boolean isInInactiveHours() {
		boolean inInactiveHours = false;
		Calendar calendar = Calendar.getInstance();
		// The switch covers all seven DAY_OF_WEEK values, so this initial 0 is always overwritten.
		int dayIndex = 0;
        // Map calendar days to indexes of the record's day field (Monday first)
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7; the days string is indexed Monday=0 to
        // Sunday=6, for example Sunday 1 gives index 6.
        case 1:
        	dayIndex = 6;
        	break;
        case 2:
        	dayIndex = 0;
        	break;
        case 3:
        	dayIndex = 1;
        	break;
        case 4:
        	dayIndex = 2;
        	break;
        case 5:
        	dayIndex = 3;
        	break;
        case 6:
        	dayIndex = 4;
        	break;
        case 7:
        	dayIndex = 5;
        	break;
        }

        // The first call may load the records from hoursDatabase; the loop then reads the cache.
        if(getInactiveHours() != null) {
        	for(MessageRecord record : getInactiveHours()) {
				// Only enabled records with a 'y' for today in the day field are evaluated
				if(!record.isEnabled() || record.getDays().charAt(dayIndex) != 'y')
            		continue;

        		// A fixed locale keeps the digits parsing the same on any device. All three times
        		// are parsed with the same pattern, so they share the epoch date and compare by
        		// time of day only.
        		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.UK);
        		try {
                    // Start and End times of the inactive hours 
        			Date inactiveStart = format.parse(record.getTimeFrom());
        			Date inactiveEnd = format.parse(record.getTimeTo());

                    // Now get a date with the current time
        			SimpleDateFormat nowformat = new SimpleDateFormat("HH:mm", 
                                                  Locale.UK);
        			// Formatting and reparsing drop the date and the seconds; for example,
        			// 14:05:42 becomes 14:05 on the epoch date.
        			final String nowdate = nowformat.format(new Date());
        			Date currentTime = format.parse(nowdate);

        			// The start minute is inside and the end minute outside; a range that
        			// crosses midnight (e.g. 22:00-07:00) never matches, as the editor refuses
        			// an end before the start.
        			if (!currentTime.before(inactiveStart) && currentTime.before(inactiveEnd)) {
        				Logger.logVerbose("inactive hours", "YOU ARE IN THE INCATIVE HOURS of "  + record.getId());
						// The loop does not stop at the first match, so every enabled record for
						// today is checked and logged.
						inInactiveHours = true;
                    }
    			} catch (ParseException e) {
                    // A record whose times fail to parse is skipped, and the remaining records are
                    // still checked.
                    e.printStackTrace();
                }
        	}
			Logger.logDebug("Checked " + MainApplication.inactiveHours.size() + " inactive hours");
        }
		return inInactiveHours;
	}


    public KeyValue getPolicy() {
        return policy;
    }

    public void setPolicy(KeyValue policy) {
        this.policy = policy;
    }
}
