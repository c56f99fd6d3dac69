// Stand-in for the Play Store's own record of paid purchases, which a real billing server reads through the
// store's developer API. The Play Billing stand-in writes a purchase here only when a test sets it paid; the
// billing server stand-in (billingserver.BillingServer) reads it to learn whether a purchase token was paid.
package playstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayStore {
    /**
     * A paid purchase as the store knows it, times in milliseconds: expiryTime ends the paid period of a subscription
     * and is 0 for a one-time product.
     */
    public record Paid(String orderId, String productId, long purchaseTime, long expiryTime) {}

    private static final Map<String, Paid> PAID = new ConcurrentHashMap<>();

    private PlayStore() {}

    public static void recordPaid(String purchaseToken, Paid purchase) {
        PAID.put(purchaseToken, purchase);
    }

    /** The paid purchase with this token, or null when the store has none. */
    public static Paid paid(String purchaseToken) {
        return purchaseToken == null ? null : PAID.get(purchaseToken);
    }
}
