// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

public final class ProductDetails
{
    private final String productId;

    ProductDetails(String productId)
    {
        this.productId = productId;
    }

    public String getProductId()
    {
        return productId;
    }
}
