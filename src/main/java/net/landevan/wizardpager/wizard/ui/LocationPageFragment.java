/*
 * Shows the wizard's location page: a switch and a time spinner mirrored into the Page's data
 * bundle, plus a row describing the device's location provider state that opens the system
 * location settings when tapped. As in the other wizard page fragments, the Page comes from the
 * parent fragment through PageFragmentCallbacks using the "key" argument. Initial values come from
 * the bundle if it already holds "_", otherwise from stored preferences. Listeners added in
 * onViewCreated keep the bundle current and notify the page on every change. The provider row is
 * refreshed on each resume.
 */
package net.landevan.wizardpager.wizard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import net.dranevex.MainApplication;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.Logger;

import com.securepreferences.SecurePreferences;

import net.landevan.wizardpager.WizardSetupFragment;
import net.landevan.wizardpager.wizard.page.Page;

public class LocationPageFragment extends Fragment {

    SecurePreferences preferences;
    private String tooltipKey = "SHOW_TOOLTIP_LOCATION";

    public static LocationPageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        LocationPageFragment fragment = new LocationPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String pageKey;
    private Page page;

    private PageFragmentCallbacks callbacks;


    private Spinner locationSpinner;
    private SwitchCompat locationSwitch;
    private RelativeLayout servicesLayout;
    private TextView servicesInfo;

    public LocationPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = MainApplication.getInstance().getPreferences();
        Logger.logDebug("Location", "onCreate");

        Bundle args = getArguments();
        pageKey = args.getString("key");
        // Relies on onAttach having bound callbacks before onCreate, and throws without the "key"
        // arguments set by newInstance.
        page = callbacks.getPage(pageKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_location, container, false);
        // Everything below dereferences page, so a failed lookup in onCreate is retried once here.
        if (page == null) {
            reloadPage();
        }

        if (preferences.getBoolean(tooltipKey, true)) {
        }

        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getTitle());

        locationSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
        locationSwitch = (SwitchCompat) rootView.findViewById(R.id.wizard_check_box);

        servicesLayout = (RelativeLayout) rootView.findViewById(R.id.location_services_layout);
        servicesInfo = (TextView) rootView.findViewById(R.id.location_services_info);

        // The "_" key marks a bundle that was already filled: the switch and spinner values are
        // taken from it.
        if (page.getData().containsKey("_")) {
            locationSwitch.setChecked(page.getData().getBoolean("_"));
            locationSpinner.setSelection(page.getData().getInt("location_spinner"), true);
        } else {
            // First display: defaults are true for the switch and 0 for the spinner, and both
            // values are seeded into the bundle so it holds both keys from the start.
            locationSwitch.setChecked(preferences.getBoolean("isSelectedLocation", true));
            locationSpinner.setSelection(preferences.getInt("selectedTime", 0), true);
            page.getData().putBoolean("_", locationSwitch.isChecked());
            page.getData().putInt("location_spinner", locationSpinner.getSelectedItemPosition());
        }

        // Needs servicesLayout and servicesInfo, so it can only run after the lookups above.
        updateServicesInfo();

        servicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system location settings; onResume refreshes the row when the user
                // returns.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        // cosmote
        ((ImageView) rootView.findViewById(R.id.header_image)).setImageResource(R.drawable.easy_setup_location_drawable);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ((TextView) rootView.findViewById(android.R.id.title))
                    .setTextAppearance(getActivity(), R.style.WizardPageTitle_cosmote);
        } else {
            ((TextView) rootView.findViewById(android.R.id.title)).setTextAppearance(getActivity(), R.style.WizardPageTitle_support_comsmote);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        updateServicesInfo();
        super.onResume();
    }

    public void updateServicesInfo() {
        // Provider states map as follows: 3 hides the row, and 0, 1 and 2 show the disabled, GPS
        // and network tips. Any other value shows the row with empty text.
        int status = PhoneUtils.getLocationProviderState(getActivity());
        if (status == 3) {
            servicesLayout.setVisibility(View.GONE);
        } else {
            servicesLayout.setVisibility(View.VISIBLE);
            String infoText = "";
            if (status == 0) {
                infoText = getString(R.string.location_tip_quick_disabled);
            } else if (status == 1) {
                infoText = getString(R.string.location_tip_quick_gps);
            } else if (status == 2) {
                infoText = getString(R.string.location_tip_quick_network);
            }
            servicesInfo.setText(infoText);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bindCallbacks();
    }

    void bindCallbacks() {
        // A parent that is not a WizardSetupFragment throws from the cast; a null parent fails the
        // instanceof check and throws the explicit ClassCastException.
        WizardSetupFragment parentFragment = (WizardSetupFragment) getParentFragment();
        if (!(parentFragment instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Fragment must implement PageFragmentCallbacks");
        }
        this.callbacks = parentFragment;
    }

    void reloadPage() {
        // Rebinds first because onDetach may have cleared callbacks.
        bindCallbacks();
        page = callbacks.getPage(pageKey);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The initial setChecked in onCreateView runs before this listener exists, so it does not
        // trigger notifyPageChanged.
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                page.getData().putBoolean("_", isChecked);
                page.notifyPageChanged();
            }
        });

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Stores the spinner position under the same "location_spinner" key seeded in
                // onCreateView and notifies listeners.
                page.getData().putInt("location_spinner", position);
                page.notifyPageChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
