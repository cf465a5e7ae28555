// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    private BillingFlowParams()
    {
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Discards the list that Play Billing keeps for the flow; build checks nothing.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams
    {
        private ProductDetailsParams()
        {
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            public Builder setProductDetails(ProductDetails productDetails)
            {
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams();
            }
        }
    }
}
