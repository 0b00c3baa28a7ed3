/*
 * Shows the name-entry step for a NamePage, found by key through the parent WizardSetupFragment's
 * callbacks. The lifecycle sets the order: onAttach obtains callbacks, onCreate looks up the page,
 * onCreateView prefills the name from the page's data or from stored preferences, and
 * onViewCreated starts watching edits. Each edit writes the trimmed name into the page's bundle,
 * notifies the page's listener and saves the name to preferences under "creation_name".
 */
package net.landevan.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import net.dranevex.MainApplication;
import arx.net.dranevex.utils.Logger;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.securepreferences.SecurePreferences;
import net.landevan.wizardpager.WizardSetupFragment;
import net.landevan.wizardpager.wizard.page.NamePage;

public class NameInputFragment extends Fragment {
	SecurePreferences preferences;

	/**
	 * The key argument which will be used to fetch the Page object from the
	 * callbacks.
	 */
	private static final String ARG_KEY = "key";

	private PageFragmentCallbacks callbacks;
	private NamePage page;
	private String pageKey;
	private TextView nameView;

	private String showTooltipKey = "SHOW_TOOLTIP_NAME";

	/**
	 * The key travels in the arguments bundle, which the framework keeps when it re-creates the
	 * fragment, unlike constructor parameters.
	 */
	public static NameInputFragment newInstance(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		NameInputFragment fragment = new NameInputFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework re-creates fragments through this public no-argument constructor.
	 */
	public NameInputFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		pageKey = args.getString(ARG_KEY);
		// callbacks is already set because onAttach runs before onCreate; a null result is retried
		// through reloadPage in onCreateView.
		page = (NamePage) callbacks.getPage(pageKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_page_customer_info,
				container, false);

		if (page == null) {
			reloadPage();
		}
	
		// preferences is first assigned here, so saveName cannot run before onCreateView.
		preferences = MainApplication.getInstance().getPreferences();
		
		if (preferences.getBoolean(showTooltipKey, true)) 
		{
		}
		
		TextView textone = ((TextView) rootView.findViewById(android.R.id.title));
		textone.setText(getString(R.string.first_time_title));
		
		TextView texttwo = ((TextView) rootView.findViewById(R.id.textView11));
		texttwo.setText(getString(R.string.first_time_short, getString(R.string.app_name)));
		
		nameView = (TextView) rootView.findViewById(R.id.your_name);
		
		// Saved page data takes precedence over the stored name; a literal "null" string is
		// cleared, and a non-empty name hides the intro text.
		if ((page != null) && page.getData().containsKey("name")) {
			nameView.setText(page.getData().getString("name").trim());
	        Logger.logVerbose("Set Text 1", page.getData().getString("name").trim());
	        if ((nameView.getText().toString()).equals("null")) 
	        	nameView.setText("");
	        if ((nameView.getText().toString().trim()).length() > 0) 
	    		rootView.findViewById(R.id.textView11).setVisibility(View.GONE);
		} 
		else {
			String cname = preferences.getString("savedchild", "").trim();
			// Example: a stored "null" has length 4, passes this test, is cleared to "" below, and
			// that empty name is still written to the page and to preferences.
			if ((cname.length() > 0) && (!WizardSetupFragment.isNewChild)) {
				rootView.findViewById(R.id.textView11).setVisibility(View.GONE);
		        Logger.logVerbose("Set Text 2", cname);
				if ("null".equals(cname))  cname = "";
				nameView.setText(cname);
				if (page != null) {
                    page.getData().putString("name", cname != null ? cname : null);
                    page.notifyPageChanged();
				}
                saveName(cname);
			}
		}

		nameView.setBackgroundResource(R.drawable.text_white_gray_with_green);
		
		// Honeycomb is API 11; older devices get the other title style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			((TextView) rootView.findViewById(android.R.id.title))
					.setTextAppearance(getActivity(),
							R.style.WizardPageTitle_cosmote);
		} else {
			((TextView) rootView.findViewById(android.R.id.title))
					.setTextAppearance(getActivity(),
							R.style.WizardPageTitle_support_comsmote);
		}
		((ImageView) rootView.findViewById(R.id.imageLogo))
				.setImageResource(R.drawable.logo_clean_no_space);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		attachCallbacks();
	}

	void attachCallbacks() {
		WizardSetupFragment parentFragment = (WizardSetupFragment) getParentFragment();
		
		// A parent of another type already fails at the cast above; a missing parent fails here,
		// since instanceof is false for null.
		if (!(parentFragment instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Fragment must implement PageFragmentCallbacks");
        }
        callbacks = (PageFragmentCallbacks) parentFragment;
	}

	void reloadPage() {
		// onDetach clears callbacks, so they are obtained again before the lookup.
		attachCallbacks();
		page = (NamePage) callbacks.getPage(pageKey);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Added here, after the prefill in onCreateView, so setting the initial text does not
        // trigger this watcher.
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so each keystroke commits to preferences and notifies the
                // page's listener.
                saveName(editable.toString().trim());
                if (page != null) {
                    page.getData().putString("name", editable != null ? editable.toString().trim() : null);
                    page.notifyPageChanged();
                }
            }
        });
        this.animateView(view.findViewById(R.id.imageLogo));
	}
	
    public void animateView(View view)
    {
        // Slides the view 30 pixels down into place while fading it in over 500 ms, slowing near
        // the end.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", -30, 0 ),
                ObjectAnimator.ofFloat(view , "alpha" , 0.0f ,1.0f));
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(500).start();
    }

	
	@Override
	public void setMenuVisibility(boolean isVisibleToUser) {
		super.setMenuVisibility(isVisibleToUser);
		
		if (nameView != null) {
            InputMethodManager imm = (InputMethodManager) (nameView.getContext())
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
			
			// Hides the soft keyboard when this page stops being visible. The nameView check means
			// this only runs once a view was created; that view may be gone by now.
			if (!isVisibleToUser) {
                imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
			}
		}
	}
	
	public void saveName(String name)
	{
        Logger.logDebug("Saving",name);
		SecurePreferences.Editor editor = preferences.edit();

		editor.putString("creation_name", name);
		// commit writes synchronously on the calling thread, here the UI thread.
		editor.commit();
	}
	

}
