// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
