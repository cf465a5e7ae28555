// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

public final class BillingResult
{
    private final int responseCode;

    BillingResult(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
