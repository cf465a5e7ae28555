// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: banner sizes in dp (a negative width fills the parent).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    final int width;
    final int height;

    public AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width)
    {
        return new AdSize(width, 50);
    }
}
