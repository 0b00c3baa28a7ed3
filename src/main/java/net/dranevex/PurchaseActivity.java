/*
 * Sells a subscription through Google Play in-app billing using IabHelper. onCreate sets up the
 * helper, the button launches the purchase flow, and onActivityResult hands Play's result back to
 * the helper, which calls purchaseListener. A verified purchase of the expected SKU is sent to the
 * server through ActionManagerClient, and the response code decides whether the screen broadcasts
 * a premium start and closes, moves to a message screen, or shows an alert. purchaseInProgress
 * blocks a second flow while one is open, and onDestroy disposes of the helper and sets it to
 * null, which the callbacks check.
 */
package net.dranevex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.error.IabHelper;
import arx.net.dranevex.error.IabResult;
import arx.net.dranevex.error.Purchase;
import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.ui.OnResultListener;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.msgactivity.GenericMessageActivity;

public class PurchaseActivity extends BaseActivity {

    /**
     * Null after onDestroy; onActivityResult and the purchase listener both check for that before
     * using it.
     */
    IabHelper billingHelper;
    /**
     * Created only when syncing with the server; every path that ends a purchase or shows an error
     * dismisses it if it is showing.
     */
    ProgressDialog progressDialog;

    /**
     * Set when a flow starts; cleared when subscriptions are unsupported and on each return path
     * of the purchase listener.
     */
    private boolean purchaseInProgress = false;
    private boolean checkingPurchase = false;
    private ContextThemeWrapper dialogContext;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.purchase_layout_activity);

        View purchaseButton = findViewById(R.id.subscribe_playstore_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });

        // Must be created before setupBilling, because a setup failure shows its alert through
        // this context.
        this.dialogContext = new ContextThemeWrapper(this, R.style.Theme_Vanilla_Dialog);
        setupBilling();
    }

    private void setupBilling() {
        Logger.logWarning("Creating IAB helper.");
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.enableDebugLogging(false);
        Logger.logWarning("Starting setup.");

        IabHelper.SetupFinishedListener mSetupFinishedListener = new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Logger.logWarning("Setup finished.");
                if (!result.isSuccess()) {
                    PurchaseActivity.this.showError("Problem setting up in-app billing: " + result);
                    return;
                }
            }
        };
        // Setup runs asynchronously; on failure an error alert is shown, and on success nothing
        // more happens here.
        billingHelper.startSetup(mSetupFinishedListener);
    }

    public void startPurchase() {
        // Ignores repeated taps while an earlier flow is still open.
        if (purchaseInProgress) {
            return;
        }

        purchaseInProgress = true;

        if (!billingHelper.subscriptionsSupported()) {
            showAlert("Subscriptions not supported on your device yet. Sorry!");
            purchaseInProgress = false;
            return;
        }

        Logger.logWarning("Launching purchase flow for infinite gas subscription.");
        // The "subs" type requests a subscription, with an empty developer payload; request code
        // 10001 ties the Play result that reaches onActivityResult back to this flow.
        billingHelper.launchPurchaseFlow(this, "wearefamilykids_subscription",
                "subs", 10001, purchaseListener, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        Logger.logWarning("onActivityResult(" + requestCode + "," + responseCode + "," + intent);

        if (billingHelper == null) return;

        // Results the helper does not recognise fall through to the superclass.
        if (!billingHelper.handleActivityResult(requestCode, responseCode, intent)) {
            super.onActivityResult(requestCode, responseCode, intent);
        } else {
            Logger.logWarning("onActivityResult handled by IABUtil.");
        }
    }

    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.logWarning("Purchase finished: " + result + ", purchase: " + purchase);

            // Checks run in order: helper disposed, failed result, failed verification by
            // completeAction, then SKU match; each early exit clears purchaseInProgress.
            if (billingHelper == null) {
                purchaseInProgress = false;
                return;
            }

            if (result.isFailure()) {
                Logger.logWarning("Error purchasing: " + result);
                purchaseInProgress = false;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }
            if (!PhoneUtils.completeAction(purchase)) {
                Logger.logWarning("Error purchasing. Authenticity verification failed.");
                purchaseInProgress = false;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }

            Logger.logWarning("Purchase successful.");
            // A purchase of any other SKU only clears the in-progress flag and is not synced.
            if (purchase.getSku().equals("wearefamilykids_subscription")) {
                Logger.logWarning("Purchase token:" + purchase.getToken());
                Logger.logWarning("Kids Subscription purchased.");
                setEnabled(true);
                syncPurchaseWithServer(purchase);
            }
            purchaseInProgress = false;
        }
    };

    private void syncPurchaseWithServer(Purchase purchase) {
        ActionManagerClient actionManagerClient = new ActionManagerClient(this);
        // The dialog is indeterminate and uses the themed context; it stays up until the server
        // responds.
        progressDialog = ProgressDialog.show(dialogContext, "", getString(R.string.loading), true);
        actionManagerClient.savePlayStoreToken(
                new OnResultListener() {

                    @Override
                    public void onResult(com.google.gson.JsonObject jsonObject) {
                        // Dismissed before the response is examined, so it closes whatever the
                        // outcome; a null response does nothing more and leaves the screen open.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (this != null && jsonObject != null) {
                            // Code 200 broadcasts the premium start and closes the screen; 400
                            // means another user already holds this token, and the user is sent to
                            // a message screen; any other code shows a retry alert.
                            if (jsonObject.get("code").getAsInt() == 200) {
                                Logger.logWarning("Server sync success!");
                                // broadcast that premium is active
                                sendStartPremiumEvent();
                                finish();
                            } else if (jsonObject.get("code").getAsInt() == 400) {
                                Logger.logWarning("Another user with this token exist");
                                showGenericMessage(getString(R.string.another_playstore_user));
                            } else {
                                Logger.logWarning("Server sync failed...");
                                showAlert("Synchronization failed, please try again");
                            }
                        }
                    }
                },
                purchase.getToken(),
                purchase.getPurchaseState(),
                purchase.getPurchaseTime(),
                purchase.getSku(),
                purchase.getOrderId());
    }

    /**
     * Besides showing the alert, this dismisses any progress dialog so an error never leaves a
     * spinner on screen.
     */
    void showError(String message) {
        Logger.logWarning("**** Kids Error: " + message);
        showAlert("Error: " + message);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
        // The OK button has no listener, so it only closes the dialog.
        builder.setNeutralButton("OK", null);
        Logger.logWarning("Showing alert dialog: " + message);
        builder.create().show();
    }

    void showGenericMessage(String message) {
        Logger.logVerbose(getString(R.string.app_name), "No more childs allowed");
        Intent childIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        childIntent.putExtra("message", message);
        startActivity(childIntent);
        // Finishing here means going back from the message screen does not return to this purchase
        // screen.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning("Destroying helper.");
        if (billingHelper != null) {
            // Nulled after dispose so late callbacks see null and return early.
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    private void sendStartPremiumEvent() {
        // In-process broadcast; receivers match on the LocalEvent action and the START_PREMIUM
        // message extra.
        Intent intent = new Intent("LocalEvent");
        intent.putExtra("message", "START_PREMIUM");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
