// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
    public @interface PurchaseState
    {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken)
    {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts()
    {
        return Collections.singletonList(productId);
    }

    /**
     * Always PURCHASED; Play Billing also reports pending and unspecified states.
     */
    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }
}
