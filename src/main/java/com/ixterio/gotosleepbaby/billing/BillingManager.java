/*
 * Wraps the Play Billing client for one in-app item. It connects on construction, reports setup
 * and owned purchases of that item to a BillingUpdatesListener, and starts the purchase flow. Once
 * setup succeeds, queryPurchases runs at once, so an earlier purchase is reported again on each
 * start. Purchases arrive by two paths, the client's update listener and queryPurchases, and both
 * end in handlePurchases.
 */
package com.ixterio.gotosleepbaby.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingManager
{
    private static final String ITEM_NAME = "remove_ads";

    public interface BillingUpdatesListener
    {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener updatesListener;
    private final BillingClient billingClient;
    /**
     * Starts as SERVICE_DISCONNECTED and then holds the setup result. A later disconnect sets it
     * back, and nothing here reconnects.
     */
    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener)
    {
        this.activity = activity;
        this.updatesListener = updatesListener;
        // Pending purchases must be enabled before build. They still reach handlePurchases, but
        // they are skipped there until their state is PURCHASED.
        billingClient = BillingClient.newBuilder(activity).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                billingClientResponseCode = billingResult.getResponseCode();
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK)
                {
                    BillingManager.this.updatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    public static String getItemName() { return ITEM_NAME; }

    public int getBillingClientResponseCode() { return billingClientResponseCode; }

    /**
     * Looks up the product details first, because the billing flow needs them. On an error or an
     * empty result nothing happens and the caller is not told; only the first details entry is
     * offered.
     */
    public void initiatePurchase(String sku, String purchaseType)
    {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(purchaseType).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) ->
        {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty())
                return;
            BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsList.get(0)).build();
            billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams)).build());
        });
    }

    public void queryPurchases()
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) ->
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                handlePurchases(purchases);
        });
    }

    public void destroy()
    {
        billingClient.endConnection();
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // ITEM_ALREADY_OWNED carries no purchase list, so the owned purchase is fetched again
        // through queryPurchases. Other codes, such as a cancelled flow, are dropped.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            handlePurchases(purchases);
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            queryPurchases();
    }

    private void handlePurchases(List<Purchase> purchases)
    {
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : purchases)
        {
            // Only PURCHASED purchases of ITEM_NAME count; other products and pending purchases
            // are left out.
            if (purchase.getProducts().contains(ITEM_NAME) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if (!purchase.isAcknowledged())
                {
                    // An unacknowledged purchase is acknowledged here and counted as bought at
                    // once. The acknowledge result is ignored, and Play refunds purchases that
                    // stay unacknowledged.
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, billingResult -> { });
                }
                bought.add(purchase);
            }
        }
        // An empty list is never passed on, so the listener hears only of owned purchases of the
        // item.
        if (!bought.isEmpty())
            updatesListener.onPurchasesUpdated(bought);
    }
}
