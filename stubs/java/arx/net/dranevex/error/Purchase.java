/*
 * Stand-in for the billing helper's purchase record (see IabHelper): product, order, token and
 * when it was bought.
 */
package arx.net.dranevex.error;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final String token;
	private final long purchaseTime;

	Purchase(String sku, String orderId, String token, long purchaseTime) {
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
		this.purchaseTime = purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	/** 0 = purchased */
	public int getPurchaseState() {
		return 0;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	@Override
	public String toString() {
		return "Purchase(" + sku + ", " + orderId + ")";
	}
}
