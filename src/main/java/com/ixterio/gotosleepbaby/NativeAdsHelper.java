/*
 * Loads native ads for ImagesActivity and places them at gallery positions kept in shared
 * preferences. loadNativeAds rereads the positions, shows a progress dialog and asks the ad loader
 * for as many ads as are still missing, guarded by a timeout. Every end path (all ads in, a
 * failure, the timeout, or no request at all) goes through finishLoading, which cancels the
 * timeout, notifies the registered listeners once per load and closes the progress dialog.
 * insertAdsInMenuItems then pairs the loaded ads with the positions in order. The static methods
 * bind a NativeAd to a NativeAdView, and registerNativeAdView must run before
 * populateNativeAdView.
 */
package com.ixterio.gotosleepbaby;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.medio.myutilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeAdsHelper implements AdsLoadListener {
    /**
     * Position keys are this prefix followed by an index from 0.
     */
    private String positionKeyPrefix = "nAdPos_";
    /**
     * Caps how many position keys are read, and the index past which keys are removed.
     */
    private static int maxNativeAds = 5;
    private List<NativeAd> loadedAds = new ArrayList<>();
    private List<Integer> adPositions = new ArrayList<>();
    private List<AdsLoadListener> loadListeners = new ArrayList<>();
    private boolean abTestEnabled = false;
    /**
     * Lets several end paths, such as the timeout followed by a late ad, notify listeners only
     * once per load.
     */
    private boolean loadFinished = false;

    /**
     * After 6 seconds a load that has not finished is ended with whatever ads have arrived.
     */
    private static int adTimeoutMs = 6000;
    private Runnable timeoutRunnable = null;
    private Handler timeoutHandler = null;

    private ProgressDialog progressDialog = null;

    /**
     * Safe to reach more than once per load: the timeout is cancelled and the dialog closed each
     * time, but listeners hear only the first call.
     */
    private void finishLoading()
    {
        cancelTimeout();
        if(!loadFinished)
        {
            loadFinished = true;
            for(int i=0; i<loadListeners.size(); i++)
            {
                AdsLoadListener listener = loadListeners.get(i);
                listener.setOnLoadListener();
            }
        }

        // An error while closing the dialog, for example when its window is already gone, is
        // printed and not passed on.
        try
        {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    private ImagesActivity activity;

    /**
     * Reads keys nAdPos_0..nAdPos_4 and keeps only positive values, so missing (-1) and 0 entries
     * are skipped. The list is read anew on each call.
     */
    private void loadPositions()
    {
        SharedPreferences prefs = activity.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
        adPositions.clear();

        for(int i=0; i< maxNativeAds; i++)
        {
            int pos = prefs.getInt(positionKeyPrefix+i, -1);
            if(pos > 0 && adPositions.size() < maxNativeAds)
                adPositions.add(pos);
        }

        abTestEnabled = prefs.getBoolean("ab_test", false);

    }

    /**
     * Keys past the new list's size are removed, and only the first 5 are ever read back.
     */
    public void storeNativeConfig(List<Integer> adPositions, boolean abTestState)
    {
        SharedPreferences prefs = activity.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for(int i=0; i<adPositions.size(); i++)
        {
            editor.putInt(this.positionKeyPrefix+i, adPositions.get(i));
        }
        for(int i=adPositions.size(); i<maxNativeAds; i++)
            editor.remove(this.positionKeyPrefix+i);

        editor.putBoolean("ab_test", abTestState);
        editor.apply();
    }

    /**
     * Replaces any earlier dialog; a touch outside does not close it, so it stays until
     * finishLoading.
     */
    private void showProgressDialog()
    {
        if(progressDialog != null)
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Handler() binds to the calling thread's looper, so the timeout fires on the thread that
     * started the load.
     */
    private void startTimeout(int timeout)
    {
        this.timeoutRunnable = new Runnable() {

            @Override
            public void run() {
                finishLoading();
            }
        };

        this.timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, timeout);
    }

    /**
     * Removes only the most recently posted runnable.
     */
    private void cancelTimeout()
    {
        if(timeoutHandler != null && timeoutRunnable != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    private AdLoader adLoader;

    public NativeAdsHelper(@NonNull ImagesActivity act)
    {
        activity = act;
    }

    public boolean getABTestState()
    {
        return abTestEnabled;
    }

    /**
     * The i-th loaded ad goes to the i-th position, and extra ads are ignored. A position not
     * above the previous one is skipped but still becomes the new bound: with positions 3, 8, 5, 9
     * the ads land at 3, 8 and 9.
     */
    public void insertAdsInMenuItems(Gallery gallery)
    {
        if(loadedAds.size()<=0)
            return;

        if(adPositions.size()<=0)
            return;

        if(gallery == null)
            return;

        int idx = 0;
        int prevPosition = -1;
        for(Iterator<NativeAd> iter = loadedAds.iterator(); iter.hasNext();)
        {
            final NativeAd nativeAd = iter.next();
            if(idx < adPositions.size())
            {
                int position = adPositions.get(idx);
                // an ad is only inserted at a position greater than the previous configured one
                if (position > prevPosition && position != -1)
                    gallery.addNativeAd(position, nativeAd);
                prevPosition = position;
            }

            idx++;
        }
    }

    /**
     * Headline, body and call to action are always set. A missing icon, rating or advertiser is
     * hidden as INVISIBLE so it keeps its space, while a disabled media view is GONE.
     */
    public static void populateNativeAdView(final NativeAd nativeAd, NativeAdView adView, final Typeface typeface, boolean videoEnabled)
    {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets may be missing, so check before trying to display them.
        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        final View mediaView = adView.getMediaView();
        if(videoEnabled)
        {
            mediaView.setVisibility(View.VISIBLE);
        }
        else
        {
            mediaView.setVisibility(View.GONE);
        }
        // Attached last, after every asset view has been filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Maps the layout ids to asset roles. Price and store views are registered here but never
     * filled by populateNativeAdView.
     */
    public static void registerNativeAdView(NativeAdView adView)
    {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
    }

    /**
     * Listeners accumulate and are never removed; one added twice is notified twice.
     */
    public void setListener(AdsLoadListener listener)
    {
        loadListeners.add(listener);
    }

    /**
     * Requests only the ads still missing: with 3 positions and 1 ad already loaded, it asks for
     * 2.
     */
    public void loadNativeAds()
    {
        loadFinished = false;
        loadPositions();
        // The dialog is shown before deciding whether to load, so the path without a request shows
        // it and closes it at once.
        showProgressDialog();

        int adsToShow = adPositions.size();

        if(adsToShow > 0 && loadedAds.size() < adsToShow && Utilities.checkNetworkConnection(activity) ) {
            // Started before the request so a stalled load still ends.
            startTimeout(adTimeoutMs);

            AdLoader.Builder builder = new AdLoader.Builder(activity, activity.getString(R.string.AD_UNIT_PUBLISHER_ID_NATIVE));
            adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                // OnNativeAdLoadedListener implementation.
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Ads accumulate across loads and are not cleared here.
                    loadedAds.add(nativeAd);

                    // The loader reports loading until the last ad of the batch arrives, so
                    // finishLoading runs only after that one.
                    if(!adLoader.isLoading())
                        finishLoading();
                }
            })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    Log.e("MainActivity", "The previous native ad failed to load. Attempting to load" + " another.");
                    // Any failure ends the whole load with the ads gathered so far.
                    finishLoading();
                }
            }).build();
            if(adsToShow > loadedAds.size())
                adLoader.loadAds(activity.makeAdRequest(), adsToShow-loadedAds.size());
        }
        else
            finishLoading();
    }

    /**
     * Does nothing here; the helper only notifies the listeners added through setListener.
     */
    @Override
    public void setOnLoadListener() {

    }
}
