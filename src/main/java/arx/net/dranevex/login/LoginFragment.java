/*
 * Drives the sign-in screen. It validates the entered email and PIN, then runs either
 * ServerLoginTask against the app's JSON service or LoginTask through CosmoteLogin, depending on
 * AppConfig.registrationEnabled. Results land in shared fields such as resultCode, activeStatus
 * and syncTokenRequired, which are written on the background thread and read in onPostExecute,
 * where each code becomes a field error, a dialog or the next step. When the server flags a Play
 * Store user, the task sets resultCode 2000, the spinner stays up, and setupBilling starts in-app
 * billing. The inventory callback then syncs the purchase token, calls startPremium, or sends the
 * user to PurchaseActivity. Credentials and the login state live in SecurePreferences, which are
 * loaded in onCreate before the view is built.
 */
package arx.net.dranevex.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import net.dranevex.AppConfig;
import net.dranevex.Home;
import net.dranevex.MainApplication;
import net.dranevex.PurchaseActivity;
import arx.net.dranevex.error.IabHelper;
import arx.net.dranevex.error.IabResult;
import arx.net.dranevex.error.Inventory;
import arx.net.dranevex.error.Purchase;
import arx.net.dranevex.d.login.CosmoteLogin;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.ui.OnResultListener;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.Crypto;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;

import com.google.gson.JsonObject;
import com.securepreferences.SecurePreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The host activity must be a Home, because the click handlers, startPremium and the task
 * callbacks all cast getActivity() to Home.
 */
public class LoginFragment extends ItemListFragment {

    /**
     * Non-null only while a ServerLoginTask runs, so attemptLogin returns early while it is set.
     * onPostExecute and onCancelled reset it, and LoginTask runs are never stored here.
     */
    private ServerLoginTask loginTask = null;
    private EditText emailField;
    private EditText passwordField;
    private View loginForm;
    private View loginStatusView;
    private TextView loginStatusMessage;

    /**
     * Selects the branch in attemptLogin: false sends the credentials to a server, true checks
     * them locally against the saved email and PIN hash. Both sign-in handlers set it to false
     * before calling attemptLogin.
     */
    private boolean offlineLogin = false;
    private ImageView logoImage;
    private final int formWidth = 280;
    private final int formStyle = 1;
    /**
     * Opened in onCreate, and every read and write of credentials and savedstate in this class
     * goes through it.
     */
    SecurePreferences prefs;
    /**
     * Both fields hold the string "no" when nothing was stored, and onCreateView and attemptLogin
     * compare against that marker directly.
     */
    String savedEmail;
    String savedPassword;
    /**
     * Captured by attemptLogin from the form and read later by both tasks and by saveCredentials,
     * so they must be set before a task starts.
     */
    private String email;
    private String password;
    /**
     * Written in ServerLoginTask.doInBackground and read in onPostExecute. On success it holds the
     * server's user id. Otherwise it holds an error code: 1 wrong PIN, 2 bad email, 4 locked, 5
     * disabled, 10 timeout, 11 unknown host, or 2000 for the Play Store check.
     */
    int resultCode;
    /**
     * Set when the inventory callback opens PurchaseActivity. onResume uses it to choose between
     * startPremium and hiding the spinner once the user comes back.
     */
    private boolean redirectToPurchase = false;

    /**
     * Created in setupBilling and disposed and nulled in onDestroy. The billing callbacks test it
     * for null so that they do nothing after the fragment is destroyed.
     */
    IabHelper iabHelper;
    /**
     * Copied from the server's active field; 0 or less means the account is disabled. It starts at
     * 1, so it does not read as disabled before a response arrives.
     */
    int activeStatus = 1;
    /**
     * Set by ServerLoginTask when the server reports that its stored Play Store token is not
     * valid. The inventory callback then runs syncToken before granting premium, instead of
     * calling startPremium directly.
     */
    private boolean syncTokenRequired = false;

    /**
     * Last step of the billing flow started by setupBilling: it receives the owned purchases and
     * picks the next screen.
     */
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.logWarning("Query inventory finished.");
            // onDestroy nulls the helper, so a result that arrives after the fragment is gone is
            // dropped here.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                // handle error here
                Logger.logWarning("Failed to query inventory: " + result);
                // Hiding the spinner returns the user to the form. For this path ServerLoginTask
                // has already written savedstate as no.
                showProgress(false);
            } else {
                Logger.logWarning("Query inventory was successful.");
                Purchase purchase  = null;

                //check if subscription is ok
                purchase = inventory.getPurchase("wearefamilykids_subscription");
                // A purchase counts only if it exists and PhoneUtils.completeAction accepts it.
                // When the purchase is missing, the result is false without that call being made.
                boolean subscription = (purchase != null) && PhoneUtils.completeAction(purchase);
                setEnabled(subscription);

                Logger.logDebug("getSubscription:" + isEnabled());

                // With a valid purchase, syncTokenRequired picks the route. True sends the token
                // to the server first and grants premium only on a 200 reply; false grants premium
                // at once.
                if (purchase!=null && isEnabled()) {
                    Logger.logDebug("check the token and save if needed server side");
                    if (syncTokenRequired) {
                        syncToken(purchase);
                    } else {
                        startPremium();
                    }
                    Logger.logWarning("Purchase token:"+purchase.getToken());
                    Logger.logDebug("Purchase token:" + purchase.getToken());
                } else {
                    // Remembered so that onResume can finish the flow when PurchaseActivity
                    // closes; the spinner stays visible meanwhile.
                    redirectToPurchase = true;
                    startActivity(new Intent(getActivity(), PurchaseActivity.class));
                }


                Logger.logDebug("User " + (isEnabled() ? "HAS" : "DOES NOT HAVE")
                        + " subscription.");
                Logger.logWarning("User " + (isEnabled() ? "HAS" : "DOES NOT HAVE") + " subscription.");

                Logger.logWarning("Initial inventory query finished; enabling main UI.");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_login_cosmote, container, false);

        // When registration is off, the register button is hidden and the title switches to the
        // short tip. Any exception, such as a layout without these views, is ignored so the screen
        // still builds.
        if (!AppConfig.registrationEnabled) {
            try {
                view.findViewById(R.id.regBtn).setVisibility(View.GONE);
                TextView title = (TextView) view.findViewById(R.id.textView1);
                title.setText(getString(R.string.login_tip_short));
            } catch (Exception ignored) {

            }
        }

        emailField = (EditText) view.findViewById(R.id.email);
        // set focus to the email field
        emailField.requestFocus();
        // Below Honeycomb the focus requested just above is dropped again, so the email field does
        // not start focused there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            emailField.clearFocus();
        // email stays null until attemptLogin has run, so this normally leaves the field empty. A
        // saved address set below takes precedence.
        emailField.setText(email);
        passwordField = (EditText) view.findViewById(R.id.password);

        // The keyboard action on the password field behaves like the sign-in button. The id is
        // compared with R.id.login, and IME_NULL covers the Enter key; returning true consumes the
        // event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    // The network check runs before any validation, so an offline device sees only
                    // the network error message.
                    if (((Home)getActivity()).isNetworkConnected()) {
                        offlineLogin = false;
                        attemptLogin();
                    } else {
                        ((Home)getActivity()).showMessage(R.string.network_error);
                    }
                    return true;
                }
                return false;
            }
        });

        // savedEmail is "no" when no user was stored. Otherwise the email is prefilled, and on
        // Honeycomb and later focus moves to the password field.
        if (!"no".equals(savedEmail)) {
            emailField.setText(savedEmail);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                passwordField.requestFocus();
        }
        // These are the two views that showProgress cross-fades, plus the text that attemptLogin
        // sets before showing the spinner.
        loginForm = view.findViewById(R.id.login_form);
        loginStatusView = view.findViewById(R.id.login_status);
        loginStatusMessage = (TextView) view.findViewById(R.id.login_status_message);

        // Same flow as the keyboard action: require a connection, force online mode, then validate
        // and start a task.
        view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((Home)getActivity()).isNetworkConnected()) {
                    offlineLogin = false;
                    attemptLogin();
                } else {
                    ((Home)getActivity()).showMessage(R.string.network_error);
                }
            }
        });

        // Only when registration is on does the register button get a handler asking Home to show
        // registration. A missing button is ignored, as above.
        if (AppConfig.registrationEnabled) {
            try {
                view.findViewById(R.id.regBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Home) getActivity()).showRegistration();
                    }
                });
            } catch (Exception ignored) {

            }
        }

        // Kept for animateLogo, which runs from onViewCreated after this view has been inflated.
        logoImage = (ImageView) view.findViewById(R.id.imageLogo_login);

        return view;
    }

    public void animateLogo()
    {
        com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        // The logo slides down 30 pixels into place while fading in from transparent, both over
        // 500 ms on a decelerating curve.
        set.playTogether(com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoImage, "translationY", -30, 0), com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoImage, "alpha", 0, 1));
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(500).start();
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs here because logoImage is assigned in onCreateView, which has returned before this
        // callback.
        animateLogo();
        super.onViewCreated(view, savedInstanceState);
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Empty public constructor, which Android needs to recreate the fragment; newInstance just
     * calls it.
     */
    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // prefs must exist before loadCredentials reads it, and both run before onCreateView uses
        // savedEmail.
        prefs = MainApplication.getInstance().getPreferences();
        loadCredentials();
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the user, the encrypted PIN, the user id and savedstate logged in one commit. Nothing
     * is written while the fragment is detached, and ServerLoginTask calls this from its
     * background thread.
     */
    public void saveCredentials(String email, String password, int id) {

        if (isAdded()) {
            // The PIN is trimmed and upper-cased before encryption, so "ab12 " and "AB12" are
            // stored identically.
            password = password.trim().toUpperCase();
            Logger.logDebug("LoginFragment", "Saving... id:" + id);
            SecurePreferences.Editor prefsEdit = prefs.edit();
            Logger.logDebug("LoginFragment", "Saving email " + email);
            prefsEdit.putString("user", email);
            prefsEdit.putString("pass", Crypto.encrypt(password, Crypto.getKey()));
            prefsEdit.putInt("userid", id);
            prefsEdit.putString("savedstate", "logged");
            prefsEdit.commit();

        }
    }

    /**
     * Writes only savedstate. It is called with logged on success, and with no when the Play Store
     * subscription still has to be confirmed.
     */
    public void saveLoginState(String state)
    {
        SecurePreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("savedstate", state);
        prefsEdit.commit();
    }

    public void loadCredentials()
    {
        // The default "no" marks a missing value rather than a real credential.
        savedPassword = prefs.getString("pass", "no");
        savedEmail = prefs.getString("user", "no");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning("Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Reached from the server task without a Play Store check, the inventory callback, a 200 reply
     * in syncToken, and onResume after a purchase. It marks the user logged in and asks Home to
     * save the UUID.
     */
    private void startPremium()
    {
        Logger.logDebug("startPremium");
        saveLoginState("logged");
        ((Home)getActivity()).saveUuid(true);
    }


    /**
     * Starts in-app billing for Play Store users. It runs from ServerLoginTask.onPostExecute when
     * resultCode is 2000, while the spinner is still shown.
     */
    private void setupBilling() {
        Logger.logWarning("Creating IAB helper.");
        iabHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // enable debug logging (for a production application, you should set this to false).
        iabHelper.enableDebugLogging(false);

        Logger.logWarning("Starting setup.");
        // Setup is asynchronous; the inventory query is issued only after this callback reports
        // success.
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Logger.logWarning("onIabSetupFinished finished.");

                if (!result.isSuccess()) {
                    // showError also hides the spinner, so a failed setup returns the user to the
                    // form.
                    showError("Problem setting up in-app billing: " + result);
                    return;
                }

                // The fragment may have been destroyed while setup ran, and onDestroy nulls the
                // helper in that case.
                if (iabHelper == null) return;
                Logger.logWarning("Setup successful. Querying inventory.");
                Logger.logDebug("Setup successful. Querying inventory.");

                iabHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Applies only after the inventory callback opened PurchaseActivity. Home.premium is reset
        // so that startPremium fires once; without a purchase the spinner is hidden and the form
        // comes back.
        if (redirectToPurchase) {
            if (Home.premium) {
                Home.premium = false;
                startPremium();
            } else {
                showProgress(false);
            }
        }
    }


    /**
     * Sends the purchase token, state, time, SKU and order id to the server. A 200 reply grants
     * premium and 400 means another account owns the token; any other code or no reply shows an
     * alert and hides the spinner.
     */
    private void syncToken(final Purchase purchase){
        Logger.logDebug("syncToken");

        ActionManagerClient amc = new ActionManagerClient(getActivity());
        amc.savePlayStoreToken(new OnResultListener() {

            @Override
            public void onResult(JsonObject j) {
                // Replies that arrive after the fragment has detached are ignored, since getString
                // and the views need an attached fragment.
                if (isAdded()) {

                    if (j != null) {
                        if (j.get("code").getAsInt() == 200) {
                            Logger.logWarning("Server sync success!");
                            startPremium();
                        } else if (j.get("code").getAsInt() == 400) {
                            Logger.logWarning("Another user with this token exist");
                            if (getActivity() != null) {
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


        }, purchase.getToken(), purchase.getPurchaseState(), purchase.getPurchaseTime(), purchase.getSku(), purchase.getOrderId());
    }


    /**
     * The only button sets Home.exiting and finishes the host activity rather than returning to
     * the form.
     */
    private void showAccountDisabledDialog()
    {
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setIcon(PhoneUtils.getAlertIconResource(getActivity()))
                .setTitle(R.string.account_not_active)
                .setMessage(R.string.account_disabled_generic)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Home.exiting = true;
                                getActivity().finish();
                            }

                        }
                ).show();

    }

    /**
     * Same as showAccountDisabledDialog but with the suspended message. LoginTask shows it for
     * result code 55.
     */
    private void showAccountSuspendedDialog()
    {
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setIcon(PhoneUtils.getAlertIconResource(getActivity()))
                .setTitle(R.string.account_not_active)
                .setMessage(R.string.account_suspended_generic)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Home.exiting = true;
                                getActivity().finish();
                            }

                        }
                ).show();
    }


    /**
     * Validates the form and starts the matching login path. A running ServerLoginTask makes it
     * return at once, so repeated taps don't start a second server request.
     */
    public void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        email = emailField.getText().toString().toLowerCase().trim();
        password = passwordField.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 4) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }


        if (!email.contains("@")) {
        }

        // Only the PIN checks set cancel, so focusView is non-null whenever this branch runs.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.

            if (!offlineLogin) {
                // The keyboard is hidden and the spinner shown before the SIM check, so the
                // absent-SIM case must hide the spinner again.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                loginStatusMessage.setText(R.string.login_progress_signing_in);


                showProgress(true);

                 final TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                 // No login request is made without a SIM card; the toast explains why and the
                 // form returns.
                 if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                     Toast.makeText(getActivity(), "Sim card is required for this application", Toast.LENGTH_LONG).show();
                     showProgress(false);
                 } else if (AppConfig.registrationEnabled) {
                     // The task gets an explicit reference to this fragment. It is stored in
                     // loginTask, which blocks further attempts until the task ends.
                     loginTask = new ServerLoginTask();
                     loginTask.loginFragment = this;
                     loginTask.execute();
                 } else {
                     new LoginTask().execute(password, email);
                }
            } else {
                // Offline check against the stored values, which reports both mismatches together.
                // On success only savedstate becomes logged, with no spinner and no network call.
                emailField.setError(null);
                passwordField.setError(null);
                boolean cancelC = false;

                if (!email.equals(savedEmail)) {
                    emailField.setError(getString(R.string.error_invalid_email));
                    cancelC = true;
                }

                // The PIN is hashed with SHA-1 and hex-encoded, which gives a 40-character
                // lowercase string compared with savedPassword as is.
                String encPassword = org.apache.commons.codec.binary.Hex.encodeHexString(org.apache.commons.codec.digest.DigestUtils.sha1(password));
                if (!encPassword.equals(savedPassword)) {

                    passwordField.setError(getString(R.string.error_password));
                    cancelC = true;
                }

                if (!cancelC) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                    saveLoginState("logged");
                }
            }

        }
    }

    /**
     * Cross-fades the spinner and the form over 300 ms. show true fades the status view in and the
     * form out; false does the reverse.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before animating so the fade can be seen. Each end
            // listener then sets the final state, turning the faded-out view GONE.
            loginStatusView.setVisibility(View.VISIBLE);
            loginStatusView.animate().setDuration(300)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate().setDuration(300).alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs the JSON login off the UI thread and hands results back through the fragment's fields.
     * loginFragment must be set before execute, as attemptLogin does.
     */
    class ServerLoginTask extends AsyncTask<String, Void, Boolean> {

        LoginFragment loginFragment;

        @Override
        protected Boolean doInBackground(String... params) {

            // The -1 stays if no response is parsed, and onPostExecute reports it as a generic
            // error.
            loginFragment.resultCode = -1;



            // The request carries the email, the PIN under pin, the app version code, and
            // device_type 1.
            Map<String, String> map = new HashMap<String, String>();

            map.put("email", loginFragment.email);
            map.put("pin", loginFragment.password);
            map.put("app_version", String.valueOf(loginFragment.getVersionCode()));
            map.put("device_type", String.valueOf(1));
            JsonObject j = null;
            try {
                // An ExecutionException or InterruptedException is only printed, which leaves j
                // null.
                j = ActionManagerClient.jsonRequest(loginFragment.getActivity(), "mobileservice.asp", map);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // With a null response, j.toString() throws and the catch returns false with
            // resultCode still -1. The null checks below therefore only ever see a non-null
            // response.
            try {
                Logger.logDebug("json String", j.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Success with active above 0 and no Play Store check returns true. Success with
            // active 0 or below also returns true but triggers the disabled flow, and a Play Store
            // check returns false.
            boolean loggin = false;
            if ((j != null) && j.has("status")) {
                if ("success".equals(j.get("status").getAsString())) {
                    loggin = true;
                    // On success, resultCode holds the user id from the response, which is then
                    // saved with the credentials.
                    loginFragment.resultCode = j.get("id").getAsInt();
                    loginFragment.activeStatus = j.get("active").getAsInt();


                    if (loginFragment.activeStatus > 0) {
                        loginFragment.saveLoginState("logged");
                        // An email different from the stored one resets the previous user's
                        // settings before the new credentials overwrite them.
                        if (!loginFragment.email.equals(loginFragment.savedEmail)) {
                            try {
                                loginFragment.clearPreferences("UserLogin/LoginFragment");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // saveCredentials also writes savedstate as logged, so the no for Play
                        // Store users must come after it.
                        loginFragment.saveCredentials(loginFragment.email, loginFragment.password, loginFragment.resultCode);

                        // Worked case: need_playstore_check 1 with playstore_sub_status 0 gives
                        // savedstate no, syncTokenRequired true, resultCode 2000 and a false
                        // return. onPostExecute then starts billing, and the token is synced
                        // before premium.
                        if (j.has("need_playstore_check") && j.get("need_playstore_check").getAsInt() == 1) {
                            Logger.logWarning("User is Google Play Store user");
                            //In this case login shall stop, not logged until the store says it is paid
                            loginFragment.saveLoginState("no");
                            // Also check sybscription state. If success, OK, else set this in order to come back in login.
                            if (j.has("playstore_sub_status") && j.get("playstore_sub_status").getAsInt() == 1) {
                                Logger.logWarning("User has the token stored in the server and it is OK");
                            } else {
                                loginFragment.syncTokenRequired = true;
                                Logger.logWarning("User has the token stored in the server and it is NOT OK");
                            }
                            loginFragment.resultCode = 2000;
                            Logger.logDebug("KidsConstants.LOGIN_RETURN_CHECK_GOOGLE_PLAY_SUB");
                            loggin = false;

                        } else {
                            loginFragment.startPremium();
                        }
                    } else {
                        // On the background thread only the broadcast is sent directly; the dialog
                        // is posted to the UI thread.
                        loginFragment.getActivity().sendBroadcast(new Intent("DEACTIVATE"));
                        loginFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginFragment.showAccountDisabledDialog();
                            }
                        });

                    }

                } else {
                    // A non-success status carries its error code in result, for example 1 for a
                    // wrong PIN.
                    loginFragment.resultCode = j.get("result").getAsInt();
                }
            } else {
                // A response without a status defaults to 3, which is shown as a generic error. An
                // error field refines it to 10 for timeout or 11 for UnknownHostException.
                loginFragment.resultCode = 3;
                if (j.has("error")) {
                    Logger.logDebug("error", "json.getString(error):"
                            + j.get("error").getAsString());
                    if ("timeout".equals(j.get("error").getAsString())) {
                        loginFragment.resultCode = 10;
                    } else if ("UnknownHostException"
                            .equals(j.get("error").getAsString())) {
                        loginFragment.resultCode = 11;
                        Logger.logDebug("error", "error id:" + loginFragment.resultCode);
                    }
                }
            }
            return loggin;
        }

        @Override
        protected void onPostExecute(final Boolean loggin) {

                    // Cleared first so that a new attempt is possible even when the fragment has
                    // detached and the rest is skipped.
                    loginFragment.loginTask = null;

                    if (!loginFragment.isAdded()) return;
                   final  Boolean finalLoggin;

                    // A null result counts as a failed login.
                    if (loggin == null) {
                        finalLoggin = false;
                    } else {
                        finalLoggin = loggin;
                    }

                    Logger.logDebug("error", "userid:" + loginFragment.resultCode);

                    if (finalLoggin) {
                        // A success with activeStatus 0 or below broadcasts DEACTIVATE and shows
                        // the disabled dialog from the UI thread.
                        if (loginFragment.activeStatus <= 0) {
                            loginFragment.getActivity().sendBroadcast(
                                    new Intent("DEACTIVATE"));

                            loginFragment.showAccountDisabledDialog();
                        }
                        loginFragment.loginTask = null;

                        // The form becomes INVISIBLE rather than GONE, and the spinner is left
                        // showing.
                        View lf = loginFragment.getView().findViewById(R.id.login_form);
                        lf.setVisibility(View.INVISIBLE);

                    } else {
                        // For 2000 the spinner stays up because billing setup and the inventory
                        // query still have to run; every other failure returns to the form.
                        if (loginFragment.resultCode != 2000) {
                            loginFragment.showProgress(false);
                        }


                        Logger.logDebug("error", "error id:" + loginFragment.resultCode);
                        // Each code maps to a field error or a dialog. Codes 3 and -1, and any
                        // unlisted value, fall through to the generic message on the email field.
                        if (loginFragment.resultCode == 1) {
                            loginFragment.passwordField.setError(loginFragment.getString(R.string.error_incorrect_password));
                            loginFragment.passwordField.requestFocus();
                        } else if (loginFragment.resultCode == 2) {
                            loginFragment.emailField.setError(loginFragment.getString(R.string.error_invalid_email));
                            loginFragment.emailField.requestFocus();
                        } else if (loginFragment.resultCode == 4) {
                            // The locked dialog's OK button only closes it, so the user stays on
                            // the form.
                            new android.support.v7.app.AlertDialog.Builder(loginFragment.getActivity())
                                    .setIcon(PhoneUtils.getAlertIconResource(loginFragment.getActivity()))
                                    .setTitle(R.string.account_locked)
                                    .setMessage(loginFragment.getString(R.string.account_locked_msg, loginFragment.getString(R.string.app_name)))
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }

                                            }
                                    ).show();
                        } else if (loginFragment.resultCode == 5) {
                            loginFragment.showAccountDisabledDialog();
                        } else if (loginFragment.resultCode == 10) {
                            loginFragment.emailField.setError(loginFragment.getString(R.string.an_error_ocurred_timeout));
                            loginFragment.emailField.requestFocus();
                        } else if (loginFragment.resultCode == 11) {
                            loginFragment.emailField.setError("UnknownHostException. Check Connection");
                            loginFragment.emailField.requestFocus();
                        } else if (loginFragment.resultCode == 2000) {
                            // The Play Store path continues in setupBilling and ends in
                            // inventoryListener.
                            loginFragment.setupBilling();
                        } else {
                            loginFragment.emailField.setError(loginFragment.getString(R.string.an_error_ocurred));
                            loginFragment.emailField.requestFocus();
                        }

                    }
        }

        @Override
        protected void onCancelled() {
            loginFragment.loginTask = null;
            loginFragment.showProgress(false);
        }
    }


    /**
     * Resets per-user settings in one commit: no saved child, child id -1, all five feature flags
     * on, and theme and time index 0. The caller string is only logged.
     */
    public void clearPreferences(String caller) {

        Logger.logVerbose("Clearing preferences was called from " + caller);
        SecurePreferences.Editor prefs = this.prefs.edit();

        prefs.putString("savedchild", "");

        prefs.putString("savedchildid", "-1");


        prefs.putBoolean("isSelectedSafeBrowser", true);
        prefs.putBoolean("isSelectedSafeVideos", true);
        prefs.putBoolean("isSelectedWhiteList", true);
        prefs.putBoolean("isSelectedActiveHours", true);
        prefs.putBoolean("isSelectedLocation", true);

        Logger.logDebug("First Theme Load", "clearPreferences");

        prefs.putInt("selectedTheme", 0);
        prefs.putInt("selectedTime", 0);

        prefs.commit();
    }



    /**
     * Login path used when registration is off; CosmoteLogin does the work and this class maps the
     * result to the UI. As an inner class it reads the fragment's fields directly, and it is never
     * stored in loginTask.
     */
    class LoginTask extends AsyncTask<String,Integer,CosmoteLogin.LoginResult> {

        @Override
        protected CosmoteLogin.LoginResult doInBackground(String... params) {
            // params arrive as password then email, the order attemptLogin passes them in.
            return new CosmoteLogin().login(getActivity(), params);
        }

        @Override
        protected void onPostExecute(final CosmoteLogin.LoginResult loggin) {
            showResult(loggin);
        }

        protected void showResult(CosmoteLogin.LoginResult loginResult) {
            // Nothing is shown once the fragment has no activity.
            if (getActivity() != null) {

                // An aborted login is reported as an invalid email on the password field, and the
                // form returns.
                if (loginResult.abort) {
                    showProgress(false);
                    passwordField.setError(getString(R.string.error_invalid_email_cosmote));
                    passwordField.requestFocus();
                } else {
                    Logger.logDebug("error", "userid:" + loginResult.resultCode);
                    if (loginResult.loggedIn) {
                        // An active flag above 0 saves the state and credentials, clearing the
                        // previous user's settings if the email changed, then calls
                        // Home.saveUuid(true). Otherwise the account is treated as disabled.
                        if (loginResult.activeFlag > 0) {
                            saveLoginState("logged");
                            if (!email.equals(savedEmail)) {
                                try {
                                    clearPreferences("CosmoteUserLogin/LoginFragment");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            saveCredentials(email, password, loginResult.resultCode);
                            ((Home) getActivity()).saveUuid(true);

                        } else {
                            getActivity().sendBroadcast(
                                    new Intent("DEACTIVATE"));

                            showAccountDisabledDialog();
                        }
                        loginTask = null;
                        // As in ServerLoginTask, the form is hidden and the spinner left visible.
                        View lf = getView().findViewById(R.id.login_form);
                        lf.setVisibility(View.INVISIBLE);
                    } else {
                            // Failure codes follow ServerLoginTask's, but the errors go on the
                            // password field and code 55 shows the suspended dialog.
                            showProgress(false);
                            Logger.logDebug("error", "error id:" + loginResult.resultCode);
                            if (loginResult.resultCode == 1) {
                                passwordField.setError(getString(R.string.error_incorrect_password));
                                passwordField.requestFocus();
                            } else if (loginResult.resultCode == 2) {
                                passwordField.setError(getString(R.string.error_invalid_email_cosmote));
                                passwordField.requestFocus();
                            } else if (loginResult.resultCode == 4) {
                                new android.support.v7.app.AlertDialog.Builder(getActivity())
                                        .setIcon(PhoneUtils.getAlertIconResource(getActivity()))
                                        .setTitle(R.string.account_locked)
                                        .setMessage(getString(R.string.account_locked_msg, getString(R.string.app_name)))
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }

                                                }
                                        ).show();
                            } else if (loginResult.resultCode == 5) {
                                showAccountDisabledDialog();
                            } else if (loginResult.resultCode == 10) {
                                passwordField.setError(getString(R.string.an_error_ocurred_timeout));
                                passwordField.requestFocus();
                            } else if (loginResult.resultCode == 11) {
                                passwordField.setError("UnknownHostException. Check Connection");
                                passwordField.requestFocus();
                            } else if (loginResult.resultCode == 55) {
                                showAccountSuspendedDialog();
                            } else {
                                passwordField.setError(getString(R.string.an_error_ocurred));
                                passwordField.requestFocus();
                            }
                    }
                }
            }
        }


        @Override
        protected void onCancelled() {
            // Mirrors ServerLoginTask.onCancelled and brings the form back for another attempt.
            loginTask = null;
            showProgress(false);
        }
    }

    /**
     * Displays an error message to the user using a dialog.
     */
    void showError(String message) {
        Logger.logWarning("**** Kids Error: " + message );
        showAlert("Error: " + message );
        // Hiding the spinner here returns the user to the form after a billing setup failure.
        showProgress(false);
    }

    /**
     * Shows an alert message with an OK button.
     */
    void showAlert(String message) {
        // Skipped while detached, since the builder needs the activity. The OK button has no
        // listener, so it only dismisses the dialog.
        if (getActivity() != null) {
            android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(getActivity());
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            Logger.logWarning("Showing alert dialog: " + message);
            bld.create().show();
        }
    }


}
