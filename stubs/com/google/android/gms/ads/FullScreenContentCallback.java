// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: events of a shown interstitial.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
    public void onAdShowedFullScreenContent()
    {
    }

    public void onAdDismissedFullScreenContent()
    {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
    }
}
