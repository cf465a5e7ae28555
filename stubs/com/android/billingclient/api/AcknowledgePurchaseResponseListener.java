// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
