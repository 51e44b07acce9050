// Stand-in for the Play in-app billing helper (IAB v3 util classes) that BillingManager uses: the items the
// account owns, by SKU.
package com.galdador.android.acernote.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    /**
     * Nothing ever fills this map, so getPurchase always returns null here, unlike the IAB v3
     * Inventory, which is filled from the owned items the billing service reports.
     */
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
