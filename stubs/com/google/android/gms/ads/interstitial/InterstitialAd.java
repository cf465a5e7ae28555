// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: an interstitial that loads at once and, when shown, is shown and dismissed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd
{
    private static Context failingFor;

    private FullScreenContentCallback callback;

    private InterstitialAd()
    {
    }

    /**
     * Test hook: only tests call it (nothing in src/main or stubs does). While fail is true, the
     * application of context gets no fill on loads, and its loaded ads fail to show.
     */
    public static void failForTest(Context context, boolean fail)
    {
        failingFor = fail ? context.getApplicationContext() : null;
    }

    private static boolean failing(Context context)
    {
        return failingFor == context.getApplicationContext();
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (failing(context))
                loadCallback.onAdFailedToLoad(new LoadAdError());
            else
                loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        this.callback = callback;
    }

    public void show(Activity activity)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (callback == null)
                return;
            if (failing(activity))
                callback.onAdFailedToShowFullScreenContent(new AdError());
            else
            {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
