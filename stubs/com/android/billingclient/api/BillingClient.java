// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
// It answers at once on the main looper: connects with OK, holds no purchases, returns the
// product details asked for, and ends every purchase flow unpaid (USER_CANCELED, no purchases).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    public @interface BillingResponseCode
    {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType
    {
        String INAPP = "inapp";
    }

    private static Context recordedFor;
    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener)
    {
        this.context = context.getApplicationContext();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    /**
     * Test hook: only tests call it (nothing in src/main or stubs does). Records an owned, PURCHASED,
     * unacknowledged purchase of productId for the application of context; from then on
     * queryPurchasesAsync of that application returns it. Another application (a new test) sees none.
     */
    public static void recordPurchaseForTest(Context context, String productId)
    {
        Context application = context.getApplicationContext();
        if (recordedFor != application)
        {
            recordedPurchases.clear();
            recordedFor = application;
        }
        recordedPurchases.add(new Purchase(productId, "test-purchase-token-" + recordedPurchases.size()));
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        handler.post(() ->
        {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection()
    {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isReady()
    {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
    {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
            details.add(new ProductDetails(product.productId));
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Ignores params, so the product type asked for does not filter recorded purchases, unlike
     * Play Billing.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
    {
        final List<Purchase> purchases = new ArrayList<>();
        if (recordedFor == context)
            purchases.addAll(recordedPurchases);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        handler.post(() ->
        {
            for (Purchase purchase : recordedPurchases)
                if (purchase.getPurchaseToken().equals(params.purchaseToken))
                    purchase.acknowledged = true;
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        });
    }

    public static class Builder
    {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context)
        {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        /**
         * Builds even with no listener set, where Play Billing's build throws; a null listener
         * here fails only later, inside launchBillingFlow's posted callback.
         */
        public BillingClient build()
        {
            return new BillingClient(context, listener);
        }
    }
}
