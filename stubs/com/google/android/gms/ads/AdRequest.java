// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: a request carries nothing that the stand-in reads.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
    public static class Builder
    {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
