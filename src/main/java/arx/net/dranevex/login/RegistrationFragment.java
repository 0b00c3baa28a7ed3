package arx.net.dranevex.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import net.dranevex.Home;
import net.dranevex.MainApplication;
import net.dranevex.PurchaseActivity;
import arx.net.dranevex.error.IabHelper;
import arx.net.dranevex.error.IabResult;
import arx.net.dranevex.error.Inventory;
import arx.net.dranevex.error.Purchase;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.ui.OnResultListener;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.Crypto;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;

import com.google.gson.JsonObject;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.securepreferences.SecurePreferences;

import java.util.Locale;

public class RegistrationFragment extends ItemListFragment {

	// Form values
	private String email;
	private String password;
	private String passwordConfirm;
	private String firstName;
	private String lastName;

	private EditText emailField;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private EditText firstNameField;
	private EditText lastNameField;

	// Progress UI
	private View formView;
	private View statusView;
	private TextView statusMessage;

	private boolean inProgress = false;

	private ImageView logoImage;

	ActionManagerClient actionManager;

	// Secure preferences store
	SecurePreferences prefs;

	private boolean needsTokenSync = false;
	private boolean purchaseRequired = false;

	IabHelper billingHelper;

	/**
	 * Creates a new registration fragment.
	 */
	public static RegistrationFragment newInstance() {
		return new RegistrationFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle b) {
		View view = inflater.inflate(R.layout.activity_registration, container,
				false);

		Intent intent = getActivity().getIntent();
		email = intent.getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");

		// Set up the registration form.
		emailField = (EditText) view.findViewById(R.id.email_registration);
		emailField.setText(email);

		passwordField = (EditText) view.findViewById(R.id.password_registration);

		passwordConfirmField = (EditText) view.findViewById(R.id.password_registration_conf);
		passwordConfirmField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
						// Handles both the custom login IME action and the hardware Enter key,
						// which arrives as IME_NULL. Returning true consumes the event either way.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							if(((Home)getActivity()).isNetworkConnected()) {
								attemptRegister();
							} else {
								((Home)getActivity()).showMessage(R.string.network_error);
							}
							return true;
						}
						return false;
					}
				});

		formView = view.findViewById(R.id.registration_form);
		statusView = view.findViewById(R.id.registration_status);
		statusMessage = (TextView) view.findViewById(R.id.registration_status_message);

		view.findViewById(R.id.register_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(((Home)getActivity()).isNetworkConnected()) {
							attemptRegister();
						} else {
							((Home)getActivity()).showMessage(R.string.network_error);
						}
					}
				});

		logoImage = (ImageView)view.findViewById(R.id.imageLogo_registration);

		firstNameField = (EditText) view.findViewById(R.id.name_registration);
		// Initial focus on the first name field only on Honeycomb and later.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			firstNameField.requestFocus();
		}
		lastNameField = (EditText) view.findViewById(R.id.lastname_registration);

		view.findViewById(R.id.logBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Home)getActivity()).onStartupDone();
			}
		});

		prefs = MainApplication.getInstance().getPreferences();

		return view;
	}

	public void animateLogo() {
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator slideIn = ObjectAnimator.ofFloat(logoImage, "translationY", -30f, 0f);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(logoImage, "alpha", 0f, 1f);
		animatorSet.playTogether(slideIn, fadeIn);
		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.setDuration(500).start();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The logo starts at alpha 0 and 30 pixels up, and settles into place over 500 ms.
		animateLogo();
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Stashes away the account credential in the preferences to remember it for later.
	 */
	public void saveCredentials(String username, String password, int id) {
		final SecurePreferences.Editor editor = prefs.edit();
		password = password.trim().toUpperCase();

		editor.putString("user", username);
		// The password is stored only in encrypted form, under the key from Crypto.getKey().
		editor.putString("pass", Crypto.encrypt(password, Crypto.getKey()));
		editor.putInt("userid", id);
		// Also marks the state as logged, so a later saveState with another value overrides it.
		editor.putString("savedstate", "logged");
		editor.commit();
	}

	/**
	 * Attempts to register the account specified by the registration form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual registration attempt is made.
	 */
	public void attemptRegister() {
		// Guards against a second submit from the button and the keyboard action while a request
		// runs. Cleared only in the result callback, and only while the fragment is added.
		if (inProgress) {
			return;
		}

		// Reset errors.
		emailField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		firstNameField.setError(null);
		lastNameField.setError(null);

		// Store values at the time of the registration attempt.
		email = emailField.getText().toString().toLowerCase();
		password = passwordField.getText().toString();
		passwordConfirm = passwordConfirmField.getText().toString();
		firstName = firstNameField.getText().toString();
		lastName = lastNameField.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid first name.
		if (TextUtils.isEmpty(firstName)) {
			firstNameField.setError(getString(R.string.error_field_required));
			focusView = firstNameField;
			cancel = true;
		}
		// Check for a valid last name.
		if (TextUtils.isEmpty(lastName)) {
			lastNameField.setError(getString(R.string.error_field_required));
			focusView = lastNameField;
			cancel = true;
		}
		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		} else if (password.length() < 8) {
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for valid password confirmation
		if (TextUtils.isEmpty(passwordConfirm)) {
			passwordConfirmField.setError(getString(R.string.error_field_required));
			focusView = passwordConfirmField;
			cancel = true;
		} else if (passwordConfirm.length() < 8) {
			passwordConfirmField.setError(getString(R.string.error_invalid_password));
			focusView = passwordConfirmField;
			cancel = true;
		}

		// Runs even when the fields were empty or short, so this message replaces the earlier
		// confirmation error on that field.
		if(!passwordConfirm.equals(password)) {
			passwordConfirmField.setError(getString(R.string.error_invalid_password_confirmation));
			focusView = passwordConfirmField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
			cancel = true;
		} else if (!email.contains("@")) {
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt registering and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// All params are valid
			// Send the account info to the server via API call
			// and show a progress view while waiting for the response.

			// Hide soft keyboard.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

			// Change text and show progress
			statusMessage.setText(R.string.register);
			showProgress(true);

			if(actionManager == null) {
				actionManager = new ActionManagerClient(getActivity());
			}

			showProgress(true);
			inProgress = true;

			actionManager.registerUser(new OnResultListener() {
				@Override
				public void onResult(JsonObject res) {
					// check if the fragment is added (visible)

					if (isAdded()) {
						inProgress = false;

						// A null result means no usable response. The form is restored with no
						// message.
						if (res != null) {
							handleRegisterResponse(res);

						} else {
							showProgress(false);
						}
					}
				}
			}, email, password, passwordConfirm, firstName, lastName, getTypeSecond(), Locale.getDefault().getLanguage());

		}
	}

	/**
	 * Handle the onResult from server
	 * @param res response
	 */
	private void handleRegisterResponse(JsonObject res) {
		if (res.has("code")) {

			int code = res.get("code").getAsInt();
			String message = "";
			// The server's error text is read only for negative codes. For 200 and other
			// non-negative codes, message stays empty.
			if (code <0 && res.has("error_message")) {
				message = res.get("error_message").getAsString();
			}

			switch (code) {
				case 200: //USER REGISTERED, OK
					((Home)getActivity()).showMessage(R.string.success_reg);
					// The return value is either the user id from user_data or the marker 2000. A
					// real user id of 2000 takes the billing branch just like a Google Play user.
					int processResult = processUserData(res.get("user_data").getAsJsonObject());
					// 2000: the user's Google Play subscription has to be checked. Otherwise
					// processUserData has already saved an active user and opened premium, or
					// shown an inactive user the deactivation dialog.
					if(processResult == 2000) {
						setupBilling();
					}
					break;
				case -1:
				case -2:
					showProgress(false);
					firstNameField.setError(message);
					firstNameField.requestFocus();
					break;
				case -3:
				case -4:
					showProgress(false);
					passwordField.setError(message);
					passwordField.requestFocus();
					break;
				case -5:
					showProgress(false);
					emailField.setError(message);
					emailField.requestFocus();
					break;
				case -7:
				case -8:
					showProgress(false);
					emailField.setError(message);
					emailField.requestFocus();
					break;
				// Any code without its own case, including unlisted negative ones, shows the
				// generic incorrect-password text rather than the server message.
				default: // ANY OTHER CASE
					showProgress(false);
					passwordField.setError(getString(R
							.string.error_incorrect_password));
					passwordField.requestFocus();
					break;
			}
		} else {
			showProgress(false);
			((Home)getActivity()).showMessage(R.string.an_error_ocurred);
		}
	}

	/**
	 * Processes the returned user data; returns the user id, or 2000 when
	 * the Google Play subscription has to be checked.
	 */
	private int processUserData(JsonObject res) {
		int enabled = res.get("active").getAsInt();

		int userId = res.get("id").getAsInt();

		if (enabled> 0) {
			saveState("logged");

			//check if the user is really the same
			if( !email.equals(prefs.getString("user", "")) ) {
				//the user is different than the one in the preferences. Clean (reset) the prefs
				try{
					clearPreferences();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			saveCredentials(email, password, userId);

			if (res.get("need_playstore_check").getAsInt() == 1) { //the user is a Google Play Store user
				Logger.logWarning("User is Google Play Store user");
				// not logged until the store says the subscription is paid (openPremium)
				saveState("no");

				if (res.has("playstore_sub_status") && res.get("playstore_sub_status").getAsInt() == 1) {
					//THIS USER HAS THE SUBSCRIPTION CHECKED AND SAVED ON SERVER
					Logger.logWarning("User has the token stored in the server and it is OK");
				} else {
					//the token on the server is not OK; sync it after the inventory query
					Logger.logWarning("User has the token stored in the server and it is NOT OK");
					needsTokenSync = true;
				}
				Logger.logDebug("KidsConstants.LOGIN_RETURN_CHECK_GOOGLE_PLAY_SUB");
				// Overwrites the real user id with the marker 2000. The credentials were already
				// saved with the real id above, so the id is not lost.
				userId =  2000;
			} else {
				openPremium();
			}

		} else { // inactive user
			// Sends the "DEACTIVATE" broadcast before the dialog; nothing is saved for an
			// inactive user.
			getActivity().sendBroadcast(new Intent("DEACTIVATE"));
			showInactiveDialog();
		}
		return(userId);
	}

	/**
	 *  Show error dialog for disabled users
	 */
	private void showInactiveDialog() {
		new AlertDialog.Builder(getActivity())
				.setIcon(PhoneUtils.getAlertIconResource(getActivity()))
				.setTitle(R.string.account_not_active)
				.setMessage(R.string.account_disabled_generic)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Home.exiting is set before finish so Home can tell this is a deliberate
						// exit.
						Home.exiting = true;
						getActivity().finish();
					}
				}).show();
	}

	/**
	 * Hands over to the premium part of the home activity.
	 */
	private void openPremium() {
		Logger.logDebug("startPremium");
		saveState("logged");
		((Home)getActivity()).saveUuid(true);
	}

	/**
	 * Reset the per-user preferences.
	 */
	public void clearPreferences() {
		final SecurePreferences.Editor editor = prefs.edit();

		// "savedchildid" is stored as the string "-1", not an int, and readers must use getString.
		// The feature toggles reset to true and the theme and time reset to 0.
		editor.putString("savedchild", "");
		editor.putString("savedchildid", "-1");
		editor.putBoolean("isSelectedSafeBrowser", true);
		editor.putBoolean("isSelectedSafeVideos", true);
		editor.putBoolean("isSelectedWhiteList", true);
		editor.putBoolean("isSelectedActiveHours", true);
		editor.putBoolean("isSelectedLocation", true);
		Logger.logDebug("First Theme Load", "clearPreferences");
		editor.putInt("selectedTheme", 0);
		editor.putInt("selectedTime", 0);
		editor.commit();
	}

	public void saveState(String newState) {
		final SecurePreferences.Editor editor = prefs.edit();

		editor.putString("savedstate", newState);
		editor.commit();
	}

	/**
	 * Shows or hides the progress UI and the registration form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Both views are made visible before the fade. The end listener then hides whichever
			// one faded to 0, so each view can animate in from GONE.
			statusView.setVisibility(View.VISIBLE);
			statusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							statusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			formView.setVisibility(View.VISIBLE);
			formView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							formView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			statusView.setVisibility(show ? View.VISIBLE : View.GONE);
			formView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.logWarning("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (billingHelper == null || getActivity() == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				showError("Failed to query inventory: " + result);
				return;
			}

			Logger.logWarning("Query inventory was successful.");


			Purchase subscription = inventory.getPurchase("wearefamilykids_subscription");
			// Enabled only with a "wearefamilykids_subscription" purchase that
			// PhoneUtils.completeAction accepts. A missing or rejected purchase leads to the
			// purchase screen.
			setEnabled(subscription != null && PhoneUtils.completeAction(subscription));
			Logger.logDebug("getSubscription:" + isEnabled());

			if(subscription != null && isEnabled()) {
				Logger.logDebug("check the token and save if needed server side");
				// Set in processUserData when the server reported playstore_sub_status other than
				// 1. In that case the purchase has to reach the server before premium opens.
				if(needsTokenSync) { //user has subscription but it wasn't synchronized in the server yet
					syncPurchaseToken(subscription);
				} else {
					openPremium();
				}

				Logger.logWarning("Purchase token received");
				Logger.logDebug("Purchase token received");
			}else {
				// Makes onResume react when the user returns from PurchaseActivity.
				purchaseRequired = true;
				// start the purchase activity
				Intent iapIntent = new Intent(getActivity(), PurchaseActivity.class);
				startActivity(iapIntent);
			}

			Logger.logDebug("User " + (isEnabled() ? "HAS" : "DOES NOT HAVE")
					+ " subscription.");
			Logger.logWarning("User " + (isEnabled() ? "HAS" : "DOES NOT HAVE")
					+ " subscription.");

			Logger.logWarning("Initial inventory query finished; enabling main UI.");
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// After a required purchase, Home.premium is consumed and reset once and the setup goes
		// on. If it was not set, the form comes back so the user can retry.
		if(purchaseRequired) {
			if(Home.premium) {
				Home.premium=false;
				openPremium();
			} else {
				showProgress(false);
			}
		}
	}

	void showError(String errorMsg){
		Logger.logWarning("**** Kids Error: " + errorMsg);
		showAlert("Error: " + errorMsg);
		showProgress(false);
	}

	/**  SETUP BILLING  **/

	private void setupBilling() {

		Logger.logWarning("Creating IAB helper.");

		// The app's public key for in-app billing
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlFmd1dfq6g2ropMS6T1fJ2OLHjkLkrIhvaFvL5n5xDvFwbWIkZeHIQKtkO0Mpup7jcKfEcUGjCn6aQUdhMHpw6eCw2XS+mEQHDzIs/Sbq5CpILKL2fX6YfI0UcTqF/pjK7X0GJPCy6GOkuxMXqHDCWp8a0cHd5AgkPeS2G7aPYAE9OVgTsunh90qgHce6KPq9eZNLMPrSOkMjGpgLQmSxLRu+nZKi6IV+KanF+53yKud7OUjuOxVKpisSVkPv9OCbEetVEt4otHaVUk+P8eJ7d/mHt4EvH6WtAT9wTfYDoVufedZ//p8MAMelDj6/JaBL0lb4EbfsZ2fl/GIgs3T6wIDAQAB";

		billingHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

		// debug logging off
		billingHelper.enableDebugLogging(false);

		// Start setup; the listener is called once setup completes.
		Logger.logWarning("Starting setup.");


		billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Logger.logWarning("onIabSetupFinished finished.");

				if (!result.isSuccess()) {
					showError("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Logger.logWarning("Setup successful. Querying inventory.");
				Logger.logDebug("Setup successful. Querying inventory.");
				billingHelper.queryInventoryAsync(inventoryListener);
			}
		});
	}

	/**
	 * Sync the token in server
	 */
	private void syncPurchaseToken(Purchase sub) {
		Logger.logDebug("syncToken");
		// Sends the purchase record (token, state, time, sku and order id) so the server can tie
		// it to this account. Code 400 means the token already belongs to another
		// user.
		new ActionManagerClient(getActivity()).savePlayStoreToken(new OnResultListener() {
			@Override
			public void onResult(JsonObject response) {
				// check if the fragment is added (visible)
				if (isAdded()) {
					if(response!= null) {
						// "code" is read without a has() check. A response without it throws,
						// unlike handleRegisterResponse, which guards the key.
						if (response.get("code").getAsInt() == 200) {
							Logger.logWarning("Server sync " + "success!");
							openPremium();

						} else if (response.get("code").getAsInt() == 400) {
							Logger.logWarning("Another user with this token exist");
							if(getActivity() !=null ) {
								((Home) getActivity()).showGenericMessage(getString(R.string.another_playstore_user));
							}
							showProgress(false);

						} else {
							Logger.logWarning("Server sync failed...");
							showAlert("Synchronization failed, please try again");
							showProgress(false);
						}
					} else {
						Logger.logWarning("Some error occurred...");
						showAlert(getString(R.string.an_error_ocurred));
						showProgress(false);
					}
				}
			}
		}, sub.getToken(), sub.getPurchaseState(), sub.getPurchaseTime(), sub.getSku(), sub.getOrderId() );
	}

	void showAlert(String message) {
		if(getActivity() != null) {
			AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Logger.logWarning("Showing alert dialog: " + message);
			bld.create().show();
		}
	}
}
