package arx.net.dranevex.error;

/** Test code only: makes the billing stand-in's account own, or stop owning, the subscription. */
public class PaidStore {

    public static void own(String sku) {
        IabHelper.owned.purchases.put(sku, new Purchase(sku, "order-1", "token-1", 1000L));
    }

    public static void clear() {
        IabHelper.owned.purchases.clear();
    }
}
