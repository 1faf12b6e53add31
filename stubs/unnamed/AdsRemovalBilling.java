package unnamed;

/**
 * Stand-in for the store's billing service behind the menu's "remove ads" entry. It answers unpaid;
 * only a test's own call to setPurchasedForTest makes it answer paid.
 */
public final class AdsRemovalBilling {
    private static boolean purchased = false;

    public static boolean isAdsRemovalPurchased() {
        return purchased;
    }

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
