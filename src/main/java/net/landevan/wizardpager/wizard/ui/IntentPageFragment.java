/*
 * Renders one wizard page whose button opens the page's launch intent, and whose sub-description
 * shows a live count of allowed contacts or applications, or the current theme name. The parent
 * fragment is bound as PageFragmentCallbacks in onAttach and supplies the Page through the "key"
 * argument set by newInstance. onCreateView reads the page's texts and resources and picks a
 * tooltip key and sub-description by the page position. onResume recomputes the counts, which are
 * also published to static fields of WizardSetupFragment. A theme click saves the choice, starts a
 * SyncThemeTask and pops the child back stack.
 */
package net.landevan.wizardpager.wizard.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import net.dranevex.Home;
import net.dranevex.MainApplication;
import net.dranevex.ContactsDatabase;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.SyncThemeTask;

import com.securepreferences.SecurePreferences;

import net.landevan.wizardpager.WizardSetupFragment;
import net.landevan.wizardpager.wizard.page.Page;

public class IntentPageFragment extends Fragment implements View.OnClickListener {

    SecurePreferences preferences;
    private String contactsTooltipKey = "SHOW_TOOLTIP_CONTACTS";
    private String appsTooltipKey = "SHOW_TOOLTIP_APPS";
    private String themeTooltipKey = "SHOW_TOOLTIP_THEME";

    /**
     * Defaults to the contacts key, so positions other than 2, 3 and 5 still read a defined
     * preference key.
     */
    private String tooltipKey = contactsTooltipKey;
    private Button actionButton;
    TextView subDescView;

    private ContactsDatabase itemSource;
    /**
     * Built once in onCreate with a leading space so they can be appended straight to a count,
     * e.g. "3" followed by the contacts_allowed text.
     */
    String singularContactLabel, pluralContactLabel, singularAppLabel, pluralAppLabel;

    int pageType;
    /**
     * Pages are found only through the "key" argument, so the fragment must be created here:
     * onCreate reads getArguments() unconditionally and would throw a NullPointerException without
     * them.
     */
    public static IntentPageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        IntentPageFragment fragment = new IntentPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String pageKey;
    private Page page;
    private PageFragmentCallbacks callbacks;

    public IntentPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = MainApplication.getInstance().getPreferences();
        Logger.logDebug("IntentFragment", "onCreate");

        Bundle args = getArguments();
        pageKey = args.getString("key");
        // callbacks is set by bindCallbacks in onAttach, which the fragment lifecycle runs before
        // onCreate; this lookup depends on that order.
        page = callbacks.getPage(pageKey);

        singularContactLabel = " " + getString(R.string.contact_allowed);
        singularAppLabel = " " + getString(R.string.application_allowed);

        pluralContactLabel = " " + getString(R.string.contacts_allowed);
        pluralAppLabel = " " + getString(R.string.applications_allowed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_page_intent, container, false);
        // Everything below dereferences page, so a null result from onCreate is retried once after
        // rebinding the parent.
        if (page == null) {
            reloadPage();
        }
        // The page position doubles as the page type that selects the tooltip key and the
        // sub-description content.
        pageType = page.getPosition();
        // page types: 2 = contacts, 3 = applications, 5 = theme
        switch (pageType) {
            case 3:
                tooltipKey = appsTooltipKey;
                break;
            case 2:
                tooltipKey = contactsTooltipKey;
                break;
            case 5:
                tooltipKey = themeTooltipKey;
                break;
        }

        if (preferences.getBoolean(tooltipKey, true)) {
        }

        TextView v = (TextView) rootView.findViewById(android.R.id.title);
        v.setText(page.getTitle());
        ((TextView) rootView.findViewById(R.id.wizard_text_field_desc)).setText(page.getDescription());
        subDescView = ((TextView) rootView.findViewById(R.id.sub_desc));
        // Default text only: for positions 2 and 3 it is replaced below by a count, and for 5 by
        // the theme name.
        subDescView.setText(page.getTip());
        ((TextView) rootView.findViewById(R.id.name)).setText(preferences.getString("creation_name", "Name"));

        Logger.logVerbose("mPage is " + page.toString());
        Logger.logVerbose("mPage.getImage() is " + page.getBackgroundColor());

        ((ImageView) rootView.findViewById(R.id.imageView)).setImageResource(page.getBackgroundColor());
        actionButton = ((Button) rootView.findViewById(R.id.button));
        actionButton.setText(page.getActionLabel());
        actionButton.setBackgroundResource(page.getIconResId());

        if (pageType == R.drawable.ic_action_picture) {
            actionButton.setTextColor(Color.WHITE);
        } else if (pageType == 2) {
            // Contacts page: counts the rows from getContacts, publishes the count, and picks the
            // label by count, e.g. 1 gives "1" with the singular label, 4 gives "4" with the
            // plural label, and 0 also takes the plural form.
            itemSource = ContactsDatabase.getInstanceForTable(getActivity(), "contacts");
            int c = itemSource.getContacts().size();
            String contacts_selected = c + "";
            // Static and shared with WizardSetupFragment, so the last count computed by any
            // instance wins.
            WizardSetupFragment.contactsWarnShown = c;
            if (c == 0) {
                contacts_selected = "0";
            }
            Logger.logDebug("IntentFragment", "TYPE_CONTACTS selected:" + c);
            subDescView.setText(contacts_selected + ((c == 1) ? singularContactLabel : pluralContactLabel));

        } else if (pageType == 3) {

            // Mirrors the contacts case but counts only checked applications from the
            // "applications" table.
            itemSource = ContactsDatabase.getInstanceForTable(getActivity(), "applications");
            int a = itemSource.getCheckedApplications().size();
            WizardSetupFragment.appsWarnShown = a;
            String apps_selected = a + "";
            if (a == 0) {
                apps_selected = "0";
            }
            Logger.logDebug("IntentFragment", "TYPE_APPLICATIONS selected:" + a);
            subDescView.setText(apps_selected + ((a == 1) ? singularAppLabel : pluralAppLabel));
        } else if (pageType == 5) {

            // The stored "selectedTheme" is copied into the page data under "selected_theme", and
            // notifyPageChanged is called so listeners see the current theme even if the user
            // never changes it.
            int theme = Home.getIntPref("selectedTheme", getActivity());
            Bundle data = page.getData();
            data.putInt("selected_theme", theme);
            page.notifyPageChanged();

            subDescView.setText(Home.getThemeName(getActivity(), theme));

        }

        // getTextColor is used as the left compound drawable resource id; 0 on the other sides
        // means no drawable there.
        actionButton.setCompoundDrawablesWithIntrinsicBounds(page.getTextColor(), 0, 0, 0);

        // A launch intent takes precedence; only an intent-less page of type 5 toggles Home's theme
        // menu, whose pick then comes to onClick below. The hosting activity must be Home.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page.getLaunchIntent() != null) {
                    startActivity(page.getLaunchIntent());
                    // Must follow startActivity so the slide animations apply to that transition.
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (pageType == 5) {
                    ((Home) getActivity()).themePage = IntentPageFragment.this;
                    ((Home) getActivity()).closeMenu();
                }
            }
        });

        // cosmote
        actionButton.setBackgroundResource(R.drawable.button_cosmote_green);
        // The fixed styling from here on overrides the background and text color set earlier from
        // the page.
        actionButton.setTextColor(Color.WHITE);
        ((TextView) rootView.findViewById(R.id.name)).setTextColor(Color.parseColor("#509e2f"));
        // Two title styles are chosen by platform version for setTextAppearance(Context, int).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ((TextView) rootView.findViewById(android.R.id.title))
                    .setTextAppearance(getActivity(), R.style.WizardPageTitle_cosmote);
        } else {
            ((TextView) rootView.findViewById(android.R.id.title)).setTextAppearance(getActivity(), R.style.WizardPageTitle_support_comsmote);
        }
        // 16dp is converted to pixels for the horizontal padding; vertical padding is zero.
        actionButton.setPadding((int) PhoneUtils.dipToPixels(16.0F), 0, (int) PhoneUtils.dipToPixels(16.0F), 0);
        return rootView;
    }

    @Override
    public void onResume() {
        // Counts are recomputed on each resume because the selection may change in the activity
        // opened by the button; the theme text is not refreshed here.
        Logger.logDebug("IntentFragment", "onResume, current_page_type:" + pageType);
        if (pageType == 2) {
            itemSource = ContactsDatabase.getInstanceForTable(getActivity(), "contacts");
            int c = itemSource.getContacts().size();

            WizardSetupFragment.contactsWarnShown = c;
            String contacts_selected = c + "";
            if (c == 0) {
                contacts_selected = "0";
            }

            subDescView.setText(contacts_selected + ((c == 1) ? singularContactLabel : pluralContactLabel));
        } else if (pageType == 3) {
            itemSource = ContactsDatabase.getInstanceForTable(getActivity(), "applications");
            int a = itemSource.getCheckedApplications().size();
            WizardSetupFragment.appsWarnShown = a;
            String apps_selected = a + "";
            if (a == 0) {
                apps_selected = "0";
            }

            subDescView.setText(apps_selected + ((a == 1) ? singularAppLabel : pluralAppLabel));
        }
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bindCallbacks();
    }

    /**
     * The cast runs before the instanceof check, so a parent of any other type throws from the
     * cast itself, while a null parent fails the check and throws the explicit ClassCastException.
     */
    void bindCallbacks() {
        WizardSetupFragment parentFragment = (WizardSetupFragment) getParentFragment();
        if (!(parentFragment instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Fragment must implement PageFragmentCallbacks");
        }
        this.callbacks = parentFragment;
    }

    /**
     * Used when page is still null at view creation, rebinding first because callbacks may have
     * been cleared by onDetach.
     */
    void reloadPage() {
        bindCallbacks();
        page = callbacks.getPage(pageKey);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing drops the reference to the parent after detach; reloadPage binds it again when
        // needed.
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void updateThemeText(int position) {
        Logger.logDebug("Theme", "Setting heme selected in position " + position);
        // The position is passed as the theme index to Home.getThemeName.
        String theme = Home.getThemeName(getActivity(), position);
        subDescView.setText(theme);
    }

    /**
     * Order: update the text, persist "selectedTheme", start syncing with "savedchildid" and
     * "userid" (-1 when absent), then pop the child back stack.
     */
    private void onThemeSelected(int theme) {
        updateThemeText(theme);
        saveSetting("selectedTheme", theme);
        new SyncThemeTask(theme, preferences.getInt(
                "savedchildid", -1), preferences.getInt("userid", -1),
                getActivity()).execute();
        getChildFragmentManager().popBackStack();
    }

    public void saveSetting(String key, int value) {
        // Each call runs its own edit(), putInt and commit sequence, so every saved value is
        // committed on its own.
        SecurePreferences.Editor prefs = preferences.edit();
        prefs.putInt(key, value);
        prefs.commit();
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must be an Integer theme index: a missing tag makes the unboxing
        // throw a NullPointerException, and any other type throws a ClassCastException.
        onThemeSelected(((Integer) view.getTag()).intValue());
    }
}
