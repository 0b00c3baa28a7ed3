/*
 * Builds the wizard's final review screen from fixed resources (title, app name, ready text) and
 * has no Page of its own. Across pause and resume it finishes a permission step: when
 * needsAccessibilityCheck is set and the fragment resumes after a pause, it checks whether this
 * app's accessibility service is enabled and, if the hosting Home activity is not yet device
 * admin, starts AdminSettingsHelper. As a PageListener it rebuilds reviewItems in onPageChanged, which also runs
 * on attach. Attaching requires a WizardSetupFragment parent.
 */
package net.landevan.wizardpager.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import net.dranevex.Home;
import arx.net.dranevex.utils.AdminSettingsHelper;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.landevan.wizardpager.WizardSetupFragment;
import net.landevan.wizardpager.wizard.page.Page;
import net.landevan.wizardpager.wizard.page.PageListener;
import net.landevan.wizardpager.wizard.page.ReviewItem;

public class ReviewPageFragment extends Fragment implements
        PageListener {

    /**
     * Replaced with a new list on each page change and on attach, never changed in place.
     */
    private List<ReviewItem> reviewItems;
    private final String logTag = "ReviewFragment";

    View rootView;
    boolean created = false;
    boolean attached = false;
    /**
     * Separates a resume that follows onPause from the first resume after onCreate, which resets
     * it to false.
     */
    boolean comingFromPause = false;

    /**
     * Both this and comingFromPause must be true for onResume to run the accessibility check.
     */
    boolean needsAccessibilityCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(logTag, "onCreate");
        comingFromPause = false;
    }

    @Override
    public void onPause() {
        Logger.logDebug(logTag, "onPause");
        comingFromPause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logDebug(logTag, "onResume");
        // On the first resume after creation nothing is checked; the check runs only on a later
        // return to this screen.
        if (comingFromPause) {
            Logger.logDebug("Coming from resume, check variables");
            if (needsAccessibilityCheck) {
                Logger.logDebug("Check if accessibility permission was successful");

                // Asks whether this app's own service is on, not accessibility on the device.
                AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                Log.d("Accessibility", am.isEnabled() + "");
                if (PhoneUtils.isAccessibilityServiceEnabled(getActivity())) //We got accessibility permission
                {
                    Logger.logDebug("Accessibility permission was successful, initiating admin rights");

                    // The admin screen opens only while Home reports no admin rights, so later
                    // resumes do not reopen it once granted.
                    if (!((Home) getActivity()).isDeviceAdmin()) {
                        Logger.logDebug("mAdminActive", "Launch the activity to have the user enable our admin.");

                        Intent intent = new Intent(getActivity(), AdminSettingsHelper.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } else {
                    Logger.logDebug("Accessibility permission was not successful");
                }
            }
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logDebug(logTag, "onCreateView");
        // Kept in a field so the inflated view stays reachable after this method returns.
        rootView = inflater.inflate(R.layout.fragment_page, container, false);

        TextView v = (TextView) rootView.findViewById(android.R.id.title);
        v.setText(R.string.review);
        v.setTextColor(getResources().getColor(R.color.review_green));
        ((TextView) rootView.findViewById(R.id.review_app_name)).setText(" 1. " + getString(R.string.app_name));
        ((TextView) rootView.findViewById(R.id.wizard_text_field_desc)).setText(getString(R.string.easy_review_youre_ready) + " " + getString(R.string.app_name));
        ((TextView) rootView.findViewById(R.id.sub_desc)).setText(getString(R.string.easy_in_the_next) + " " + getString(R.string.app_name) + " " + getString(R.string.easy_in_the_next_2));
        // Two title styles are chosen by platform version, matching the other wizard pages.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ((TextView) rootView.findViewById(android.R.id.title))
                    .setTextAppearance(getActivity(), R.style.WizardPageTitle_cosmote);
        } else {
            ((TextView) rootView.findViewById(android.R.id.title)).setTextAppearance(getActivity(), R.style.WizardPageTitle_support_comsmote);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same parent check as the page fragments, but the parent is not stored because this
        // fragment asks it for nothing.
        WizardSetupFragment parentFragment = (WizardSetupFragment) getParentFragment();
        if (!(parentFragment instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Fragment must implement PageFragmentCallbacks");
        }

        // Runs on attach so reviewItems is set before the view is created.
        refreshReview();
    }

    public void refreshReview() {
        // The Page argument is not read by onPageChanged, so null is enough to trigger a rebuild.
        onPageChanged(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPageChanged(Page page) {
        final ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();
        // Sorts ascending by getPosition, e.g. positions 3 and 1 become 1, 3, and equal positions
        // compare as 0; explicit comparisons avoid the overflow a subtraction could cause.
        Collections.sort(items, new Comparator<ReviewItem>() {

            @Override
            public int compare(ReviewItem item1, ReviewItem item2) {
                return item1.getPosition() > item2.getPosition() ? 1
                        : item1.getPosition() < item2.getPosition() ? -1 : 0;
            }
        });
        reviewItems = items;
    }
}
