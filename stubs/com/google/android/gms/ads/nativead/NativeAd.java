// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: a native ad with no assets.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd
{
    public String getHeadline()
    {
        return null;
    }

    public String getBody()
    {
        return null;
    }

    public String getCallToAction()
    {
        return null;
    }

    public Image getIcon()
    {
        return null;
    }

    public Double getStarRating()
    {
        return null;
    }

    public String getAdvertiser()
    {
        return null;
    }

    public void destroy()
    {
    }

    public interface OnNativeAdLoadedListener
    {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image
    {
        public abstract Drawable getDrawable();
    }
}
