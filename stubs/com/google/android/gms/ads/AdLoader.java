// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: native ads with no assets, handed one by one.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader
{
    private final NativeAd.OnNativeAdLoadedListener listener;
    private int pending = 0;

    private AdLoader(NativeAd.OnNativeAdLoadedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Each ad is posted to the main looper; isLoading() turns false before the last is handed.
     */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < maxNumberOfAds; i++)
        {
            pending++;
            handler.post(() ->
            {
                pending--;
                listener.onNativeAdLoaded(new NativeAd());
            });
        }
    }

    public boolean isLoading()
    {
        return pending > 0;
    }

    public static class Builder
    {
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId)
        {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder withAdListener(AdListener adListener)
        {
            return this;
        }

        public AdLoader build()
        {
            return new AdLoader(listener);
        }
    }
}
