// Stand-in for Google Play's in-app billing service, which can't be had here and is not rebuilt.
// It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow fails.
// Only a test's own call to grantPurchase makes the next purchase flow succeed.
package com.pelrovik.repeatclick.errors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    private final Inventory inventory = new Inventory();
    private String grantedSku;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(ErrorInfo result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(ErrorInfo result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(ErrorInfo result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String publicKey) {
    }

    /** For tests only: the next purchase flow for this sku succeeds. */
    public void grantPurchase(String sku) {
        grantedSku = sku;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new ErrorInfo(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The listener runs before this returns, unlike the real IabHelper, which queries on its
        // own thread and reports later.
        listener.onQueryInventoryFinished(new ErrorInfo(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (!sku.equals(grantedSku)) {
            listener.onIabPurchaseFinished(new ErrorInfo(1, "Billing is not available."), null);
            return;
        }
        grantedSku = null;
        Purchase purchase = new Purchase(sku);
        inventory.addPurchase(purchase);
        listener.onIabPurchaseFinished(new ErrorInfo(0, "Success"), purchase);
    }

    /** No purchase screen is started, so no result is ever this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Every call completes before it returns, so nothing is left in progress. */
    public void flagEndAsync() {
    }

    public void dispose() {
    }
}
