// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: load events of banners and native ads.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
    }
}
