/*
 * Runs a paged setup wizard in a ViewPager, then applies the choices and starts the lock screen;
 * pages come from a SandwichWizardModel, plus a final review page. Moving from the first to the
 * second page creates or renames the child through Home, and the next two forward moves can show
 * warning dialogs. Pressing next on the review page syncs settings, writes defaults and reloads
 * them into fields. It then walks a chain: accessibility prompt, device admin, number dialer,
 * phone app, location, PrelaunchTask and finally LaunchTask, which broadcasts "LOCK". Next is
 * disabled while the chain runs and is re-enabled by setNextEnabled or cancelListener, and both
 * tasks share progressDialog.
 */
package net.landevan.wizardpager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import arx.net.cosmotesmile.R;
import net.dranevex.AppConfig;
import net.dranevex.AppSettings;
import net.dranevex.DataSettingsActivity;
import net.dranevex.Home;
import net.dranevex.MainApplication;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.utils.AdminSettingsHelper;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.SyncSettingsTask;
import arx.net.dranevex.utils.ThemeConfig;

import com.securepreferences.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

import net.landevan.wizardpager.wizard.page.PageListener;
import net.landevan.wizardpager.wizard.page.Page;
import net.landevan.wizardpager.wizard.page.ReviewItem;
import net.landevan.wizardpager.wizard.page.AbstractWizardModel;
import net.landevan.wizardpager.wizard.ui.ReviewPageFragment;
import net.landevan.wizardpager.wizard.ui.StepPagerStrip;
import net.landevan.wizardpager.wizard.ui.PageFragmentCallbacks;

/**
 * As PageListener it receives model edits in onPageChanged; as PageFragmentCallbacks it hands
 * pages to their fragments through getPage.
 */
public class WizardSetupFragment extends ItemListFragment implements PageListener, PageFragmentCallbacks {
    /**
     * Obtained in onCreateView from MainApplication; every preference read and write in this class
     * goes through it, so it must be set before any click handler or task runs.
     */
    private SecurePreferences prefs;
    private AbstractWizardModel wizardModel;
    /**
     * When set, the next button jumps straight to the review page.
     */
    private boolean reviewMode;

    private ViewPager pager;
    private WizardPagerAdapter pagerAdapter;
    /**
     * When true, the next page selection only clears this flag and leaves reviewMode, the
     * navigation and currentPage unchanged.
     */
    private boolean skipPageChange;
    /**
     * Set when the accessibility prompt was shown instead of going on; onResume then runs the
     * device admin check once and clears it.
     */
    private boolean pendingCheck = false;

    /**
     * is the next button enabled?
     */
    boolean nextEnabled = true;
    /**
     * Every dialog and the progress dialog are built on this wrapper, so they use
     * R.style.Theme_Vanilla rather than the activity theme.
     */
    ContextThemeWrapper themeWrapper;
    /**
     * Created once, then attached to the setup dialogs so that cancelling one re-enables the next
     * button, which the finish flow turns off.
     */
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Showing global progress message
     */
    ProgressDialog progressDialog;

    private Button nextButton;
    private Button prevButton;

    private StepPagerStrip pageStrip;

    /**
     * Static, so shared by all instances; each warning is shown on its page move only while its
     * counter is below 1.
     */
    public static int contactsWarnShown = 0, appsWarnShown = 0;

    /**
     * Settings loaded from preferences
     */
    boolean callsEnabled;
    /**
     * Like callsEnabled, this and the fields below are filled by loadData from prefs;
     * checkLocationSettings and sendLockBroadcast read them, so loadData must run before the
     * launch chain.
     */
    boolean appsEnabled;
    boolean cameraEnabled;
    boolean uploadEnabled;
    boolean wifiEnabled;
    boolean locationEnabled;
    boolean animationsEnabled;
    boolean activeHoursEnabled;
    boolean whiteListEnabled;
    int selectedTheme;
    int selectedTime;
    boolean safeBrowserEnabled;

    boolean safeVideosEnabled;
    String stolenMode;
    /**
     * loadData overwrites this, with "no" as its default rather than this initial value.
     */
    String simInfo = "noSim";
    /**
     * Position selected before the latest page change, compared with the new position in
     * onPageSelected to detect a one-step forward move; starts at 0.
     */
    int currentPage = 0;

    /**
     * Flat page list from the model, replaced by refreshPages; pager index i maps to
     * pageList.get(i), and index pageList.size() is the review page.
     */
    private List<Page> pageList;

    /**
     * Static copy of the "is_new_child" argument set in onCreate, so it is shared by all instances
     * and holds the value of the last one created.
     */
    public static boolean isNewChild;

    /**
     * Arguments go in a Bundle so they survive the fragment being recreated; onCreate reads them
     * back.
     */
    public static WizardSetupFragment newInstance(boolean is_new_child) {
        WizardSetupFragment f = new WizardSetupFragment();
        Bundle args = new Bundle(1);
        args.putBoolean("is_new_child", is_new_child);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been made through newInstance, since the arguments bundle
        // is read without a check.
        isNewChild = getArguments().getBoolean("is_new_child");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // A new model is built each time the view is created; when there is saved state, the
        // model's answers are restored from it just below.
        prefs = (MainApplication.getInstance()).getPreferences();
        wizardModel = new SandwichWizardModel(getActivity());
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Vanilla);

        Logger.logWarning("Theme", "setTheme to AppThemeWizard");

        View rootView = inflater.inflate(R.layout.wizard_activity_main, container, false);

        // Restoring before the adapter is set up means refreshPages at the end of this method
        // reads the restored model.
        if (savedInstanceState != null) {
            wizardModel.restoreState(savedInstanceState.getBundle("model"));
        }

        Logger.logDebug("mWizardModel is " + wizardModel);

        /**
         * listen to dismiss event of global progress dialog
         */
        if (cancelListener == null) {
            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setNextEnabled(true);
                }
            };
        }

        // Registering makes model edits reach onPageChanged; onDestroy unregisters it.
        wizardModel.addListener(this);
        // The child fragment manager keeps the page fragments owned by this fragment rather than
        // by the activity.
        pagerAdapter = new WizardPagerAdapter(getChildFragmentManager());
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pageStrip = (StepPagerStrip) rootView.findViewById(R.id.strip);
        nextButton = (Button) rootView.findViewById(R.id.next_button);
        prevButton = (Button) rootView.findViewById(R.id.prev_button);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageStrip.setCurrentPage(position);

                // Only a forward step from the first to the second page saves the child, because
                // currentPage still holds the old position here.
                if (position == 1 && currentPage == 0) {
                    //  Child should be created here.
                    String child_name = ((EditText) getView().findViewById(R.id.your_name)).getText().toString().trim();

                    Logger.logDebug("Child", "name:" + child_name);
                    String prevChildName = getSettings().getSavedChild().trim();
                    Logger.logDebug("is_new_child:" + isNewChild + ", prevChildName.length():"
                            + prevChildName.length() + ", KidsConstants.REUSE_CHILD:" + AppSettings.isReuseChild());
                    // && binds tighter than ||, so a new child is requested when isNewChild is
                    // set, or when no name is saved and reuse is off. Example: isNewChild false,
                    // saved name empty and reuse on goes to the else branch. There reuse is
                    // cleared, and an update is sent if the typed name is not empty.
                    if (isNewChild || prevChildName.length() <= 0 && !AppSettings.isReuseChild()) {
                        // New child
                        Logger.logDebug("Child", "Saving child first time... getting id and display loader.. name:"
                                + child_name + ", userid:" + getSettings().getUserId());
                        ((Home) getActivity()).sendChildRequest(true, child_name);
                    } else {
                        // Existing child
                        if (AppSettings.isReuseChild()) {
                            // Cleared so the reuse setting affects only this one page move.
                            AppSettings.setReuseChild(false);
                        }
                        // Check if new name is same as saved
                        if (prevChildName.equals(child_name)) {
                            Logger.logDebug("Child", "Same name.. do nothing");
                        } else {
                            Logger.logDebug("Child", "Updating child here... display loader.. name:"
                                    + child_name);
                            ((Home) getActivity()).sendChildRequest(false, child_name);
                        }
                    }
                } else if (position == 2 && currentPage == 1) {
                    // Easy Settings
                    if (contactsWarnShown < 1) {
                        // Cancel in this dialog moves the pager back one page.
                        showWarningDialog(true);
                    }
                } else if (position == 3 && currentPage == 2) {
                    // Easy Settings
                    if (appsWarnShown < 1) {
                        showWarningDialog(false);
                    }
                }

                if (position == 4) {
                    ((Home) getActivity()).resetTouchMode();
                } else {
                    ((Home) getActivity()).resetTouchMode();
                }

                if (skipPageChange) {
                    skipPageChange = false;
                } else {
                    reviewMode = false;
                    updateNavigation();
                    // Updated last so the checks above compare against the previous position.
                    currentPage = position;
                }
            }
        });

        nextButton.setOnClickListener(

            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cleared on every press of next, whatever the page.
                    Home.setupPending = false;

                    // Index pageList.size() is the review page, so this branch finishes the
                    // wizard; on other pages next only advances.
                    if (pager.getCurrentItem() == pageList.size()) {
                        // Save all the settings from the wizard
                        setNextEnabled(false);

                        // Each flat page adds its own answers, so the list holds the review items
                        // of the whole wizard.
                        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
                        for (Page page : wizardModel.getFlatPages()) {
                            page.addReviewItems(reviewItems);
                        }

                        // Defaults are used when no review item has the matching title; both are
                        // passed to SyncSettingsTask as strings.
                        String sex = "TRUE";
                        int date = 2004;

                        // This local hides the field of the same name. The local goes to
                        // SyncSettingsTask, while the field is filled by loadData from
                        // "isSelectedLocation" and drives checkLocationSettings and the broadcast.
                        boolean locationEnabled = true;
                        int interval = 0;

                        for (ReviewItem item : reviewItems) {

                            Logger.logDebug("ReviewItem", item.getTitle() + ":" + item.getDisplayValue());

                            // Items are matched by title, two against string resources and two
                            // against fixed strings; a title matching none is only logged.
                            if (item.getTitle().equals(getString(R.string.location))) {
                                locationEnabled = "Yes".equals(item.getDisplayValue());
                            } else if ("Locatin Update Interval".equals(item.getTitle())) {
                                interval = Integer.valueOf(item.getDisplayValue());
                            } else if ("Date".equals(item.getTitle())) {
                                date = Integer.valueOf(item.getDisplayValue());
                            } else if (item.getTitle().equals(getString(R.string.age_and_gender_of_your_child))) {
                                // Any display value other than "BOY" is sent as "GIRL".
                                sex = (item.getDisplayValue().equals("BOY")) ? "BOY" : "GIRL";
                            }
                        }
                        // Save the default selections
                        saveDefaultSelections(reviewItems);

                        // Child and user ids default to -1 and are then sent as "-1".
                        // Home.selectedTheme is read before loadData below assigns it from prefs,
                        // so it holds whatever value was set earlier.
                        SyncSettingsTask task = new SyncSettingsTask(false, prefs.getBoolean(
                                "isSelectedSafeBrowser", true), prefs.getBoolean(
                                "isSelectedSafeVideos", true), true, locationEnabled, interval, Home.selectedTheme,
                                sex, String.valueOf(date),
                                String.valueOf(prefs.getInt("savedchildid", -1)),
                                String.valueOf(prefs.getInt("userid", -1)),
                                getActivity());
                        task.execute();

                        // Runs after saveDefaultSelections has committed, so the fields take the
                        // defaults just written.
                        loadData();

                        boolean accessibilityPromptShown = PhoneUtils.showAccessibilityPromptIfOff(getActivity());
                        // If the prompt appears, the chain stops here and resumes only with the
                        // admin check in onResume; next is re-enabled so the user can press it
                        // again.
                        if (accessibilityPromptShown) {
                            pendingCheck = true;
                            setNextEnabled(true);
                            return;
                        }

                        // When the admin screen is opened, the dialer checks are left for a later
                        // press of next.
                        boolean firedIntent = launchAdminSettingsIfNeeded();
                        if (!firedIntent) {
                            checkTelephonyDialer();
                        }

                    } else {
                        // Jumps to the last pager item. That is the review page only when every
                        // required page is complete; otherwise it is the first incomplete required
                        // page.
                        if (reviewMode) {
                            pager.setCurrentItem(pagerAdapter.getCount() - 1);
                        } else {
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                        }
                    }
                }
            }
        );

        // The button is hidden on page 0 by updateNavigation, so this only steps back from later
        // pages.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        // refreshPages sets the visible page cutoff first, and updateNavigation depends on that
        // cutoff.
        refreshPages();
        updateNavigation();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingCheck) {
            launchAdminSettingsIfNeeded();
            pendingCheck = false;
        }
    }

    /**
     * Returns true when the admin screen was started, which tells the caller not to continue to
     * the dialer checks; next is re-enabled so setup can be finished after returning.
     */
    private boolean launchAdminSettingsIfNeeded() {
        boolean result = false;
        if (!((Home) getActivity()).isDeviceAdmin()) {
            Logger.logDebug("mAdminActive", "Launch the activity to have the user enable our admin.");
            startActivity(new Intent(getActivity(), AdminSettingsHelper.class));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            setNextEnabled(true);
            result = true;
        }
        return result;
    }

    /**
     * Helper method to enable next button manually
     */
    public void setNextEnabled(boolean enabled) {
        Logger.logDebug("nextButton", "Enabled");
        // nextEnabled records the request, so updateNavigation keeps the button off while it is
        // false.
        nextButton.setEnabled(enabled);
        nextEnabled = enabled;
    }

    /**
     * Show warning dialog
     */
    public void showWarningDialog(boolean no_contacts) {

        // The argument picks the message: true warns about contacts, false about apps; OK only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

        builder.setTitle(WizardSetupFragment.this.getString(R.string.app_name));
        if (no_contacts) {
            builder.setMessage(R.string.easy_warn_no_contacts);
        } else {
            builder.setMessage(R.string.easy_warn_no_apps);
        }
        builder.setCancelable(true);
        builder.setPositiveButton(WizardSetupFragment.this.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }
        );
        builder.setNegativeButton(WizardSetupFragment.this.getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Moving back fires onPageSelected again for the earlier position.
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        );
        builder.show();
    }

    /**
     * pageList must be replaced before updateCurrentPosition reads it; notifyDataSetChanged then
     * rebuilds every fragment but the primary one, through getItemPosition.
     */
    public void refreshPages() {
        pageList = wizardModel.getFlatPages();
        updateCurrentPosition();
        pageStrip.setPageCount(pageList.size() + 1); // + 1 = review step
        pagerAdapter.notifyDataSetChanged();
        updateNavigation();
    }

    private void updateNavigation() {
        int currentPosition = pager.getCurrentItem();

        // On the review page the button becomes the finish button, with its own text, colour and
        // background.
        if (currentPosition == pageList.size()) {
            nextButton.setText(getString(R.string.start_safe_mode_quick));
            nextButton.setTextColor(Color.WHITE);
            nextButton.setBackgroundResource(R.drawable.finish_background);
        } else {
            // Elsewhere it is enabled unless the pager stands on the cutoff page, which is the
            // first required page not yet completed. Example: with cutoff 2, page 2 disables next,
            // while page 1 keeps it enabled if nextEnabled is true.
            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            ThemeConfig.styleButton(nextButton);

            nextButton.setEnabled(currentPosition != pagerAdapter.getVisiblePageCount());

            if (!nextEnabled) {
                nextButton.setEnabled(false);
            }

            // Only the disabled colour is set here; an enabled button keeps whatever colour
            // styleButton leaves.
            if(!nextButton.isEnabled()){
                nextButton.setTextColor(Color.parseColor("#999999"));
            }
        }

        // Prev is hidden on the first page and shown on any later one.
        prevButton.setVisibility(currentPosition <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the model.
        wizardModel.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logDebug("Saving mWizardModel");
        // Stored under "model", the key onCreateView reads back.
        outState.putBundle("model", wizardModel.saveState());
    }

    @Override
    public void onPageChanged(Page page) {
        // Only required pages can move the cutoff, so edits to optional pages change nothing here.
        if (page.isRequired()) {
            // True only when the cutoff changed, and only then are the pages and buttons
            // refreshed.
            boolean isFinish = updateCurrentPosition();
            if (isFinish) {
                pagerAdapter.notifyDataSetChanged();
                updateNavigation();
            }
        }
    }

    @Override
    public Page getPage(String key) {
        // Any exception from findPage yields null for the caller.
        Page page = null;
        try {
            Logger.logDebug("Trying to get key %s", key);
            page = wizardModel.findPage(key);
        } catch (Exception e) {
            // no op
        }
        return page;
    }

    /**
     * Shows pages 0 up to the cutoff page and, once no required page is pending, the review page
     * as well.
     */
    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private int visiblePageCount;
        /**
         * The fragment currently shown, tracked so getItemPosition can keep it across data
         * changes.
         */
        private Fragment primaryFragment;

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /* (non-Javadoc)
         * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(int i) {
            // Any index at or past the end of pageList gives a fresh ReviewPageFragment.
            if (i >= pageList.size()) {
                return new ReviewPageFragment();
            }
            return pageList.get(i).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the adapter rebuild every other page on notifyDataSetChanged, so
            // they are recreated from the current model.
            return object == primaryFragment ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primaryFragment = (Fragment) object;
        }

        /**
         * The count is the cutoff plus one, capped at all pages plus review. Example: 5 pages with
         * page 2 required and incomplete give cutoff 2 and count 3, items 0 to 2. With none
         * pending, cutoff 6 gives min(7, 6) = 6, items 0 to 5, and item 5 is review. A null
         * pageList gives 0.
         */
        @Override
        public int getCount() {
            // + 1 = review step
            return pageList == null ? 0 : Math.min(visiblePageCount + 1, pageList.size() + 1);
        }

        public void setVisiblePageCount(int count) {
            // Negative counts are stored as Integer.MAX_VALUE.
            visiblePageCount = count < 0 ? Integer.MAX_VALUE : count;
        }

        public int getVisiblePageCount() {
            return visiblePageCount;
        }
    }

    /**
     * Stores the new cutoff in the adapter and returns whether it differs from the old one.
     */
    private boolean updateCurrentPosition() {
        // If there is a page that appears before the first page on the review screen that is also
        // currently invisible, then we can automatically skip it (as well as any others that
        // appear later in the list).
        int visibleCount = pageList.size() + 1; // start by assuming we show all pages
        for (int i = 0; i < pageList.size(); i++) {
            Page page = pageList.get(i);
            // The first required page not completed sets the cutoff to its index. With none, the
            // cutoff stays at size + 1, which lets getCount include the review page.
            if (page.isRequired() && !page.isCompleted()) {
                // make the first reviewable page in the list the cutoff beyond which all
                // pages are skipped by default
                visibleCount = i;
                break;
            }
        }

        if (pagerAdapter.getVisiblePageCount() != visibleCount) {
            pagerAdapter.setVisiblePageCount(visibleCount);
            return true;
        }
        return false;
    }

    /**
     * Save default selections
     */
    public void saveDefaultSelections(ArrayList<ReviewItem> reviewItems) {
        // Writes fixed values for eight feature keys. commit is synchronous, so the loadData call
        // right after reads them.
        SecurePreferences.Editor editor = prefs.edit();

        editor.putBoolean("isSelectedCalls", true);
        editor.putBoolean("isSelectedApps", true);
        editor.putBoolean("isSelectedWhiteList", true);
        editor.putBoolean("isSelectedActiveHours", false);
        editor.putBoolean("isSelectedCamera", true);
        editor.putBoolean("isSelectedUpload", true);
        editor.putBoolean("isSelectedWifi", false);
        editor.putBoolean("isSelectedAnimations", true);
        editor.commit();
    }

    /**
     * Offer network and location settings before launching
     */
    public void showSettingsDialog(boolean gps, boolean network, int title, final boolean showLock) {
        // The flags choose the buttons: network adds one opening DataSettingsActivity, gps one
        // opening the system location settings, and the no button is always added and launches.
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

        if (network) {
            builder.setPositiveButton(R.string.btn_netword,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), DataSettingsActivity.class);
                        startActivity(intent);
                    }
                }
            );
        }
        if (gps) {
            builder.setNeutralButton(R.string.btn_gps, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
        }

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With showLock, the launch goes through launchInBackground, which may show the
                // help dialog first; otherwise LaunchTask starts at once without the lock.
                if (showLock) {
                    launchInBackground(true);
                } else {
                    Logger.logDebug("launchAsync", "launchAsync from SettingsDialog");
                    LaunchTask launchTask = new LaunchTask(false, true);
                    launchTask.execute();
                }
            }
        });

        // title is a string resource shown as the message, while the dialog title is fixed;
        // cancelling re-enables next.
        builder.setMessage(title).setOnCancelListener(cancelListener).setTitle(R.string.action_settings);
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Ask default number dialer
     */
    private void checkTelephonyDialer() {
        // First link of the dialer chain: number dialer here, then checkDefaultDialer for the
        // phone app, then checkLocationSettings, with each step continuing only on some outcomes.
        if (PhoneUtils.hasTelephony(getActivity())) {
            Logger.logDebug("hasTelephonySupport");
            // Search for default activity:
            String dialer = PhoneUtils.getDefaultDialerPackage(getActivity());

            // For the "android" package, the yes button asks Home to prompt for a dialer; neither
            // button continues the chain, and next is re-enabled at once so the user can try
            // again.
            if ("android".equals(dialer)) {
                // No default number dialer package is set.
                // Inform the user about this potential loss
                // and ask for permission to start the default
                // call application
                Logger.logVerbose("CALLER", "No number dialer selected. Select default.");

                AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

                builder.setTitle(WizardSetupFragment.this.getString(R.string.warn))
                    .setMessage(R.string.error_no_default_number_dialer)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Home) getActivity()).promptUserForDialer(getActivity());
                        }
                    }
                ).setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                )
                    .setIcon(PhoneUtils.getAlertIconResource(themeWrapper)).setOnCancelListener(cancelListener).show();
                setNextEnabled(true);
            } else {

                // A package name containing "android" is recorded and the chain continues to the
                // phone app check, without re-enabling next here.
                if (dialer.contains("android")) {
                    Logger.logWarning("CALLER", "Android number dialer selected " + dialer);
                    AppSettings.setDialerPackage(dialer);
                    checkDefaultDialer();
                    Logger.logVerbose("CALLER", PhoneUtils.getDefaultDialerPackage(getActivity()));
                } else {
                    // Custom number dialer selected
                    Logger.logInfo("CALLER", "Custom number dialer selected " + dialer);
                    Logger.logInfo("CALLER", "Custom number dialer selected " + dialer);
                    // A custom dialer is recorded and the chain continues, and next is re-enabled
                    // as well.
                    AppSettings.setDialerPackage(dialer);
                    checkDefaultDialer();
                    setNextEnabled(true);
                }
            }
        } else {
            // Without telephony the number dialer step is skipped.
            Logger.logVerbose("has no TelephonySupport");
            // We do not have telephony support
            checkDefaultDialer();
        }

    }

    /**
     * Check default dialer
     */
    private void checkDefaultDialer() {
        // Same three-way split as the number dialer check, applied to the default phone app.
        final String pkg = PhoneUtils.getDefaultPhonePackage(getActivity());

        // With no default phone app, both buttons re-enable next but the chain stops there, so the
        // user must press next again.
        if ("android".equals(pkg)) {

            // No default dialer package is set.
            // Inform the user about this potential loss
            // and ask for permission to start the default
            // call application
            Logger.logVerbose("CALLER", "No dialer selected. Select default.");

            AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

            builder.setTitle(WizardSetupFragment.this.getString(R.string.warn))
                .setMessage(R.string.error_no_default_dialer).setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PhoneUtils.startPhoneCall(getActivity());
                        setNextEnabled(true);
                    }
                }
            )
                .setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setNextEnabled(true);
                        }
                    }
                )
                .setOnCancelListener(cancelListener)
                .setIcon(PhoneUtils.getAlertIconResource(themeWrapper))
                .show();

        } else if (pkg.contains("android")) {
            Logger.logWarning("CALLER", "Android dialer selected " + pkg);
            // The phone package is recorded and the chain goes on to the location check.
            AppSettings.setPhonePackage(pkg);
            checkLocationSettings();
            Logger.logVerbose("CALLER phone", PhoneUtils.getDefaultPhonePackage(getActivity()));
        } else {
            // Custom dialer selected
            Logger.logInfo("CALLER", "Custom dialer selected " + pkg);

            // The message names the custom app twice. Yes opens that app's settings and stops; no
            // accepts it and continues to the location check.
            AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

            builder.setTitle(WizardSetupFragment.this.getString(R.string.warn))
                .setMessage(WizardSetupFragment.this.getString(R.string.warn_default_dialer)
                    + " " + PhoneUtils.getAppDisplayName(pkg, getActivity())
                    + ". " + WizardSetupFragment.this.getString(R.string.warn_default_number_dialer_2)
                    + " " + PhoneUtils.getAppDisplayName(pkg, getActivity())
                    + " " + WizardSetupFragment.this.getString(R.string.warn_default_dialer_3))
                .setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneUtils.openAppSettings(getActivity(), pkg);
                            setNextEnabled(true);
                        }
                    })
                .setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.setPhonePackage(pkg);
                            checkLocationSettings();
                            setNextEnabled(true);
                        }
                    })
                .setOnCancelListener(cancelListener).setIcon(PhoneUtils.getAlertIconResource(themeWrapper)).show();
        }
    }

    /**
     * Check location settings
     */
    private void checkLocationSettings() {
        // Despite its name, showAgain holds the "donotshowagain_network" flag, and true skips the
        // location dialog.
        boolean showAgain = prefs.getBoolean("donotshowagain_network", false);
        // if location is selected ask all these
        if (locationEnabled && !showAgain) {
            // A result of 3 goes straight to prelaunch; 0, 1 and 2 each pick a message for the
            // dialog below.
            int locationSetting =  PhoneUtils.getLocationProviderState((Context) getActivity());
            if (locationSetting == 3) {
                PrelaunchTask task = new PrelaunchTask();
                task.execute();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(themeWrapper);
                View checkBoxView = LayoutInflater.from(themeWrapper).inflate(
                        R.layout.checkbox, null);
                dialog.setView(checkBoxView);
                // The checkbox is saved as "donotshowagain_network" by either button, so a checked
                // box skips this dialog on later runs.
                final CheckBox skip = (CheckBox) checkBoxView.findViewById(R.id.skip);

                dialog.setTitle(R.string.location_enable_title);


                if (locationSetting == 0) {
                    dialog.setMessage(R.string.location_disabled_msg);
                } else if (locationSetting == 1) {
                    dialog.setMessage(R.string.location_gps_only_msg);
                } else if (locationSetting == 2) {
                    dialog.setMessage(R.string.location_gps_only_network);
                }

                dialog.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            // Yes opens the location settings and stops the chain; next is
                            // re-enabled so setup can be finished after returning.
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                boolean value = skip.isChecked();
                                savePreference("donotshowagain_network", value);
                                setNextEnabled(true);
                            }
                        });

                dialog.setNegativeButton(R.string.start_anyway,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Start anyway continues to prelaunch as if the location were
                                // already set up.
                                PrelaunchTask prelaunchAsync = new PrelaunchTask();
                                prelaunchAsync.execute();
                                boolean value = skip.isChecked();
                                savePreference("donotshowagain_network", value);
                                setNextEnabled(true);
                            }
                        });

                dialog.setOnCancelListener(cancelListener);
                dialog.show();
            }
        } else {
            // Prelaunch process
            PrelaunchTask prelaunchAsync = new PrelaunchTask();
            // When location is not chosen or the dialog is suppressed, prelaunch starts directly.
            prelaunchAsync.execute();
        }
    }

    private void launchInBackground(boolean showLock) {
        // The flag is saved by HelpDialogListener, so once the box is checked the launch skips the
        // help dialog.
        if (prefs.getBoolean("donotshowagain_help", false)) {
            LaunchTask launchTask = new LaunchTask(showLock, true);
            launchTask.execute();
            return;
        }
        // Another launcher is the default: the help says how to keep this one, and OK launches.
        View checkBoxView = LayoutInflater.from(themeWrapper).inflate(R.layout.checkbox, null);
        new AlertDialog.Builder(themeWrapper).setView(checkBoxView).setTitle(R.string.help)
                .setMessage(getString(R.string.prelaunch, getString(R.string.app_name), getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, new HelpDialogListener(this, showLock, (CheckBox) checkBoxView.findViewById(R.id.skip)))
                .setOnCancelListener(cancelListener).show();
    }

    /**
     * Fire the lock intent
     */
    private void sendLockBroadcast(boolean showLock, boolean launch) {
        // page holds the time extra: the interval option chosen by selectedTime, or 0 when
        // location is off. Example: selectedTime 1 with location on sends intervalOptions[1].
        int page = AppConfig.intervalOptions[0];

        try {
            // An out-of-range selectedTime is caught and falls back to intervalOptions[0].
            page = AppConfig.intervalOptions[selectedTime];
        } catch (Exception e) {
        }

        page = locationEnabled ? page : 0;

        Intent broadcastIntent = new Intent("LOCK");

        // Each extra carries its field: an enabled feature is shown.
        if (appsEnabled) {
            broadcastIntent.putExtra("isAppsEnabled", true);
        } else {
            broadcastIntent.putExtra("isAppsEnabled", false);
        }
        if (callsEnabled) {
            broadcastIntent.putExtra("isCallsEnabled", true);
        } else {
            broadcastIntent.putExtra("isCallsEnabled", false);
        }
        if (cameraEnabled) {
            broadcastIntent.putExtra("isCameraEnabled", true);
        } else {
            broadcastIntent.putExtra("isCameraEnabled", false);
        }

        // The interval goes as "time"; showLock goes as "show".
        broadcastIntent.putExtra("time", page);

        broadcastIntent.putExtra("show", showLock);

        // These statics only move one way here: upload and Wi-Fi can only be turned on, and
        // animations, safe browser and safe videos only off. A disabled upload leaves
        // Home.photoUploadOn as it was.
        if (uploadEnabled) {
            (Home.photoUploadOn) = true;
        }

        if (wifiEnabled) {
            (Home.wifiOnly) = true;
        }

        if (!animationsEnabled) {
            Home.animationsOn = false;
        }

        if (!safeBrowserEnabled) {
            AppConfig.safeBrowserEnabled = false;
        }

        if (!safeVideosEnabled) {
            AppConfig.safeVideosEnabled = false;
        }

        // Any stolen value other than null or "no" sends "INIT.LOCK" with no page; otherwise
        // "INIT.PAGER" with page 1 if calls are enabled and 0 if not.
        if (stolenMode != null && !"no".equals(stolenMode)) {
            broadcastIntent.putExtra("action", "INIT.LOCK");
        } else {
            broadcastIntent.putExtra("action", "INIT.PAGER");

            if (!callsEnabled)
                broadcastIntent.putExtra("page", 0);
            else
                broadcastIntent.putExtra("page", 1);
        }
        // Sent from the LaunchTask's thread, when the screen may be gone already.
        MainApplication.getInstance().sendBroadcast(broadcastIntent);
    }

    /**
     * Load data from shared preferences
     */
    public void loadData() {
        // These defaults match the values saveDefaultSelections writes, for the keys both use.
        callsEnabled = prefs.getBoolean("isSelectedCalls", true);
        appsEnabled = prefs.getBoolean("isSelectedApps", true);
        safeBrowserEnabled = prefs.getBoolean("isSelectedSafeBrowser", true);
        safeVideosEnabled = prefs.getBoolean("isSelectedSafeVideos", true);
        whiteListEnabled = prefs.getBoolean("isSelectedWhiteList", true);
        cameraEnabled = prefs.getBoolean("isSelectedCamera", true);
        uploadEnabled = prefs.getBoolean("isSelectedUpload", true);
        wifiEnabled = prefs.getBoolean("isSelectedWifi", false);
        locationEnabled = prefs.getBoolean("isSelectedLocation", true);
        animationsEnabled = prefs.getBoolean("isSelectedAnimations", true);
        activeHoursEnabled = prefs.getBoolean("isSelectedActiveHours", false);
        // The theme default comes from AppConfig.defaultTheme.
        selectedTheme = prefs.getInt("selectedTheme", AppConfig.defaultTheme);
        selectedTime = prefs.getInt("selectedTime", 0);

        stolenMode = prefs.getString("stolen", "no");
        simInfo = prefs.getString("simInfo", "no");

        // Copied to the static Home.selectedTheme, which the review page sync reads on its next
        // run.
        Home.selectedTheme = selectedTheme;

        Logger.logVerbose("Config (loadData)", "calls:" + callsEnabled + ", id:" + getSettings().getUserId() +
            ", isSelectedSafeBrowser:" + safeBrowserEnabled);
    }

    /**
     * Store a boolean preference
     */
    public void savePreference(String pref, boolean value) {
        // Commits at once, so a later read, such as the help or network flag check, sees the new
        // value.
        SecurePreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, value);
        editor.commit();
    }

    /**
     * Prelaunching
     *
     */
    class PrelaunchTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Creates the shared progress dialog only if none exists; it cannot be cancelled, so it
         * stays until a task end dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(themeWrapper, "",
                        WizardSetupFragment.this.getString(R.string.loading), true);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the main thread, so it must not touch views.
            return checkLaunchState();
        }

        protected Integer checkLaunchState() {
            int result = 0;
            // isAdded is checked around each slow call; once the fragment is detached the task
            // returns 404, which handleLaunchState sends to the default case, where it only
            // dismisses the progress dialog.
            if (!WizardSetupFragment.this.isAdded()) {
                return 404;
            }

            boolean isNetworkEnabled = ((Home) getActivity()).isNetworkConnected();

            if (!WizardSetupFragment.this.isAdded()) {
                return 404;
            }
            String launcherPackage = PhoneUtils.getLauncherPackageName(getActivity());
            Logger.logDebug("Launcher", launcherPackage);

            if (!WizardSetupFragment.this.isAdded()) {
                return 404;
            }

            // Result codes: another launcher with network gives 4, another launcher without
            // network 3, this app as launcher without network 7, and this app with network keeps
            // 0.
            if (!launcherPackage.equals(getActivity().getPackageName())) {
                if (isNetworkEnabled) {
                    result = 4;
                } else {
                    result = 3;
                }
            } else {
                if (!isNetworkEnabled) {
                    result = 7;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, where dialogs may be shown.
            handleLaunchState(result);
        }

        protected void handleLaunchState(Integer result) {
            if (result != null) {
                Logger.logDebug("result of prelaunchAsync is " + result);
            }

            switch (result) {
                // Case 0 keeps the progress dialog; LaunchTask reuses it and dismisses it when
                // done.
                case 0:
                    LaunchTask launchTask = new LaunchTask(false, true);
                    launchTask.execute();
                    break;
                // Cases 1, 2, 5 and 6 offer location settings, with network settings as well in 1
                // and 5. On no, 1 and 2 launch with the lock shown, and 5 and 6 without it.
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showSettingsDialog(true, true, R.string.msg_all, true);
                    break;
                case 2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showSettingsDialog(true, false, R.string.msg_gps, true);
                    break;
                // Cases 3 and 7 offer network settings only; on no, 3 launches with the lock shown
                // and 7 without it.
                case 3:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showSettingsDialog(false, true, R.string.msg_netword, true);
                    break;
                // Case 4 launches with the lock through launchInBackground, after the help dialog
                // unless that is suppressed.
                case 4:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    launchInBackground(true);
                    break;
                case 5:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showSettingsDialog(true, true, R.string.msg_all, false);
                    break;
                case 6:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showSettingsDialog(true, false, R.string.msg_gps, false);
                    break;
                case 7:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showSettingsDialog(false, true, R.string.msg_netword, false);
                    break;
                default:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
            }
            // Next is re-enabled for every result, even while the LaunchTask from case 0 is still
            // running.
            setNextEnabled(true);
            super.onPostExecute(result);
        }
    }

    /**
     * Broadcasts the launch intent on a background thread, between showing and dismissing the
     * shared progress dialog.
     */
    class LaunchTask extends AsyncTask<Void, Void, Void> {

        /**
         * showLock becomes the "show" extra, and launchEnabled is passed through to
         * sendLockBroadcast.
         */
        boolean showLock;
        boolean launchEnabled;

        public LaunchTask(boolean showLock, boolean launchEnabled) {
            this.showLock = showLock;
            this.launchEnabled = launchEnabled;
        }

        @Override
        protected void onPreExecute() {
            Logger.logDebug("launchAsync", "launchAsync in onPreExecute..");
            super.onPreExecute();
            // A dialog left open by PrelaunchTask is reused rather than stacked.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(themeWrapper, "", getString(R.string.loading), true);
                progressDialog.setCancelable(false);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.logDebug("launchAsync", "launchAsync in progress..");
            // The fields this reads come from loadData, which runs on the review page press.
            sendLockBroadcast(showLock, launchEnabled);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.logDebug("launchAsync", "launchAsync in onPostExecute..");
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Reset after each launch, whatever it broadcast.
            Home.sessionSaved = false;
        }

    }
}
