// Plain stand-in for Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    private QueryPurchasesParams()
    {
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        public Builder setProductType(String productType)
        {
            return this;
        }

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams();
        }
    }
}
