// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: set-up has nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    public static void initialize(Context context)
    {
    }

    public static void setAppVolume(float volume)
    {
    }
}
