/*
 * Stand-in for the in-app billing helper, which talks to a store that can't be had here.
 * The store behind it sells nothing: setup succeeds, the inventory holds only what the account
 * already owns (nothing, in the app), and a purchase flow for anything else fails with a result
 * that says so. Callbacks arrive on the main thread, as the real helper's do.
 */
package arx.net.dranevex.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public interface SetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** What the signed-in store account owns. */
	static final Inventory owned = new Inventory();

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final SetupFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), owned);
			}
		});
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
			final PurchaseFinishedListener listener, String extraData) {
		deliver(new Runnable() {
			public void run() {
				Purchase purchase = owned.getPurchase(sku);
				if (purchase != null)
					listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				else
					listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
							"Item unavailable: nothing can be bought here"), null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void deliver(final Runnable callback) {
		mainThread.post(new Runnable() {
			public void run() {
				if (!disposed)
					callback.run();
			}
		});
	}
}
