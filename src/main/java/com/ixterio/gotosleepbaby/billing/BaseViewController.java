/*
 * Passes billing events from BillingManager to a BaseActivity, and keeps whether the ad-free item
 * was bought as a boolean in the GTSBpreferences file. Once that flag is set it stays set, so
 * later purchase updates return early and removeAdsAndRefresh runs only for the first one.
 */
package com.ixterio.gotosleepbaby.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.ixterio.gotosleepbaby.BaseActivity;

import java.util.List;

public class BaseViewController implements BillingManager.BillingUpdatesListener
{
    private static final String PREMIUM_KEY = "premiumPurchased";

    private final BaseActivity activity;

    public BaseViewController(BaseActivity activity)
    {
        this.activity = activity;
    }

    public BillingManager.BillingUpdatesListener getUpdateListener() { return this; }

    public boolean isPremiumPurchased()
    {
        return getPreferences().getBoolean(PREMIUM_KEY, false);
    }

    @Override
    public void onBillingClientSetupFinished()
    {
        activity.onBillingManagerSetupFinished();
    }

    // Called only with owned, PURCHASED purchases of BillingManager.getItemName().
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases)
    {
        // Owned purchases are reported again each time billing connects, so without this check
        // every start would refresh the activity again.
        if (isPremiumPurchased())
            return;
        getPreferences().edit().putBoolean(PREMIUM_KEY, true).apply();
        activity.removeAdsAndRefresh();
    }

    private SharedPreferences getPreferences()
    {
        return activity.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
    }
}
