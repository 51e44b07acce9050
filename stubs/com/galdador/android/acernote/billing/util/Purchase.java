// Stand-in for the Play in-app billing helper (IAB v3 util classes) that BillingManager uses: an owned item.
// The billing stand-in sells nothing, so none is made by the app's own run.
package com.galdador.android.acernote.billing.util;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
