/*
 * Base activity for the app's screens that runs banner and interstitial ads, purchase state,
 * locale, toasts, volume keys and the restored player volume. In onCreate it reads ad switches, ad
 * unit choices and the volume from the launching intent, and creates a BillingManager only when
 * premium is not yet purchased. createAds, which needs the layout holding adViewLowerBox to be
 * set, either hides that placeholder for premium users or starts a banner chain that falls back
 * from adaptive to smart to fitted size, and preloads an interstitial. Interstitial loads share
 * retryHandler and loadInterstitialRunnable: failures retry after a minute and each dismissed ad
 * delays the next load by INTERSTITIAL_FILTERING_TIME. A receiver registered in onResume and
 * unregistered in onPause retries failed loads when connectivity returns.
 */
package com.ixterio.gotosleepbaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.Utilities;
import com.ixterio.gotosleepbaby.billing.BaseViewController;
import com.ixterio.gotosleepbaby.billing.BillingManager;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseActivity extends Activity
{
    /**
     * Toast style codes for toastTop; any other value falls through to the normal style.
     */
    public final static byte TOAST_TYPE_NORMAL = 0;
    public final static byte TOAST_TYPE_ERROR = 1;
    public final static byte TOAST_TYPE_SUCCESS = 2;
    public final static byte TOAST_TYPE_INFO = 3;
    public static final float INTERSTITIAL_AD_VOLUME_LOW = .0001f;
    /**
     * Passed to loadInterstitial after an interstitial is dismissed, so the next load is posted
     * 240 * 1000 = 240000 ms later.
     */
    public static final int INTERSTITIAL_FILTERING_TIME = 240;//seconds
    /**
     * A delay of 0 tells loadInterstitial to load now instead of posting loadInterstitialRunnable.
     */
    public static final int IMMEDIATELY = 0;
    /**
     * Request code checked in onRequestPermissionsResult, while 133 below is checked in
     * onActivityResult.
     */
    protected static final int REQUEST_NOTIFICATION_PERMISSION_CODE = 33;
    protected static final int NOTIFICATION_PERMISSION_CODE = 133;
    private final static int backgroundColor = Color.parseColor("#000000");
    /**
     * Filled in attachBaseContext, which runs before onCreate, and reapplied through LocaleManager
     * whenever this activity regains focus from another screen or an ad.
     */
    protected String mLang = "", mCountry="";
    /**
     * Key inside the "GTSBpreferences" file that holds the non-personalized ads choice.
     */
    private static String nonPersonalizedAdsKey = "nonPersonalizedAds";
    protected boolean mShowTransitionInterstitial;
    protected boolean mHidePurchaseOption;
    protected boolean mShowBannerAds;
    protected boolean mShowAdaptiveBanner;
    protected boolean mShowQuitInterstitial;
    /**
     * Cast to int and mapped by getBannerAdUnitId: 1 to 3 pick alternate units, 0 or any other
     * value the default unit.
     */
    protected long mBannerIdChoice;
    /**
     * Mapped by getInterstitialAdUnitId: 1 picks the alternate unit, anything else the default.
     */
    protected long mInterstitialIdChoice;
    protected long mAudioInterruptingTimeMin;
    /**
     * Starts from the intent extra and can be replaced by the same key in a result bundle in
     * onActivityResult.
     */
    protected boolean mBlockPostPermissionRequest;
    protected boolean mRestoreAdOnDismissPermissionRequest;
    private final int adViewLowerBoxId = R.id.adViewLowerBox;
    /**
     * Filled in onCreate and refreshed in onConfigurationChanged; banner sizing and toast
     * placement read it, so they must not run before onCreate.
     */
    protected DisplayMetrics metrics = null;
    protected Context mContext = null;

    /**
     * Non-null only while a loaded ad waits to be shown; loadInterstitial returns early while it
     * is set, and it is cleared once the ad shows or fails to show.
     */
    protected InterstitialAd mInterstitial = null;
    /**
     * Set when a load fails or no network is found; the connectivity receiver then loads again at
     * once.
     */
    protected boolean interstitialAdLoadFailed = false;
    /**
     * Set in onStop when a delayed load was still queued; the connectivity receiver then schedules
     * a load after 120 seconds. Each loadInterstitial call clears it.
     */
    protected boolean loadInterstitialAfterStop = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * every delayed interstitial load goes through it.
     */
    private final Handler retryHandler = new Handler();
    private final Runnable loadInterstitialRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable always loads at once; any delay comes from how it is posted.
            loadInterstitial(IMMEDIATELY);
        }
    };

    /**
     * The single current banner; each loader destroys the previous one through clearAdView before
     * building a new one.
     */
    private AdView bannerAdView = null;
    /**
     * Both the trigger for the connectivity receiver to reload the banner and the guard that keeps
     * a repeated failure from restarting the fallback chain.
     */
    private boolean bannerAdLoadFailed = false;
    /**
     * True between onPause and onResume; showAdView refuses to attach a banner that finishes
     * loading in that window.
     */
    private boolean paused = false;
    /**
     * Keeps showAdView from attaching a second banner; clearAdView resets it when it empties the
     * placeholder.
     */
    private boolean bannerShown = false;
    private Toast currentToast = null;
    /**
     * In-memory copy of the stored preference; switchAdsPersonalization compares against it to
     * detect a change.
     */
    private boolean nonPersonalizedAds;
    protected VolumeControl mVolumeControl = null;
    protected Dialog mModelessDialog = null;
    /**
     * Base names from the additional_sound_files array, used to build drawable resource names.
     */
    protected ArrayList<String> additionalFileNames;

    FirebaseRemoteConfig mRemoteConfig = null;
    protected boolean mRestoreBanner = true;
    /**
     * Stays null when premium was already purchased at creation, so every use is null-checked.
     */
    private BillingManager billingManager = null;
    private BaseViewController viewController = null;

    /**
     * Returns false when the key was never stored; the application context makes every caller read
     * the same preferences file.
     */
    public static boolean getNonPersonalizationAdsStatus(Context context)
    {
        Context appContext = context.getApplicationContext();
        SharedPreferences appPreferences = appContext.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
        return appPreferences.getBoolean(nonPersonalizedAdsKey, false);
    }

    /**
     * commit writes synchronously before returning; its boolean result is ignored.
     */
    public static void storeNonPersonalizationAdsStatus(Context context, boolean nonPersonalizedAds)
    {
        Context appContext = context.getApplicationContext();
        SharedPreferences appPreferences = appContext.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appPreferences.edit();
        prefEditor.putBoolean(nonPersonalizedAdsKey, nonPersonalizedAds);
        prefEditor.commit();
    }

    /**
     * Runs before onCreate, so mLang is ready when onCreate sets the layout direction; the base
     * context is swapped for the one LocaleManager.updateConfig returns for that language.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        this.mLang = LocaleManager.getLanguage(newBase);
        this.mCountry = LocaleManager.getCountry(newBase);
        super.attachBaseContext(LocaleManager.updateConfig(newBase, mLang));
    }

    /**
     * Converts the pixel width to dp for the adaptive size, e.g. 1080 px at density 2.75 gives
     * 392.7, truncated to 392.
     */
    private AdSize getAdaptiveBannerSize()
    {
        // Determine the screen width (less decorations) to use for the ad width.
        int adWidth = (int) (metrics.widthPixels / metrics.density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * First step of the banner fallback: a failed adaptive load moves on to a smart banner, which
     * may move on to a fitted one.
     */
    private void loadAdaptiveBanner(RelativeLayout layout)
    {
        if (layout == null)
            return;//there is no valid layout to show

        clearAdView(layout);
        // Create an ad view and set its ad unit ID.
        bannerAdView = new AdView(this);

        AdSize adSize = this.getAdaptiveBannerSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(getBannerAdUnitId());

        bannerAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError adError)
            {
                super.onAdFailedToLoad(adError);
                // The flag is tested before it is set, so only the first failure falls back; if
                // the receiver reloads this same view and it fails again, the flag is already true
                // and nothing new is built.
                if (!bannerAdLoadFailed)
                    loadSmartBanner(layout);
                bannerAdLoadFailed = true;
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                bannerAdLoadFailed = false;
                showAdView(layout, bannerAdView);
            }
        });

        // Without network the view is built but not loaded; marking it failed lets the
        // connectivity receiver call loadAd on it once the network returns. An exception is
        // treated the same way.
        try
        {
            boolean isConnected = Utilities.checkNetworkConnection(mContext);
            if(isConnected) bannerAdView.loadAd(makeAdRequest());
            else bannerAdLoadFailed = true;
        }
        catch(Exception ex)
        {
            bannerAdLoadFailed = true;
        }
    }

    /**
     * Second banner step, also the first when adaptive banners are switched off.
     */
    private void loadSmartBanner(RelativeLayout layout)
    {
        if (layout == null)
            return;//there is no valid layout to show

        clearAdView(layout);
        // Create an ad view and set its ad unit ID.
        bannerAdView = new AdView(this);

        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId(getBannerAdUnitId());

        bannerAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError adError)
            {
                super.onAdFailedToLoad(adError);
                // When this chain began with an adaptive banner, the flag is already true from
                // that failure, so the fallback to a fitted banner must not depend on it. When it
                // began here, only the first failure falls back.
                if (!mShowAdaptiveBanner)
                {
                    if (!bannerAdLoadFailed)
                        loadFittedBanner(layout);
                }
                else
                    loadFittedBanner(layout);

                bannerAdLoadFailed = true;
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                bannerAdLoadFailed = false;
                showAdView(layout, bannerAdView);
            }
        });

        try
        {
            boolean isConnected = Utilities.checkNetworkConnection(mContext);
            if(isConnected) bannerAdView.loadAd(makeAdRequest());
            else bannerAdLoadFailed = true;
        }
        catch(Exception ex)
        {
            bannerAdLoadFailed = true;
        }
    }

    private void loadFittedBanner(RelativeLayout layout)
    {
        if (layout == null)
            return;//there is no valid layout to show

        clearAdView(layout);

        // With a landscape height of 500 px or less no AdView is created, so bannerAdView stays
        // null and the receiver has nothing to reload.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && metrics.heightPixels <= 500)
            return;//no banner for very small screen devices

        // Create an ad view and set its ad unit ID.
        bannerAdView = new AdView(this);

        // The size comes from the app's fitBannerAds helper instead of a fixed AdSize.
        com.ixterio.gotosleepbaby.util.Utilities.fitBannerAds(this, bannerAdView);
        bannerAdView.setAdUnitId(getBannerAdUnitId());

        bannerAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError adError)
            {
                super.onAdFailedToLoad(adError);
                // Last step of the chain: a failure only marks the flag for the connectivity
                // receiver.
                bannerAdLoadFailed = true;
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                bannerAdLoadFailed = false;
                showAdView(layout, bannerAdView);
            }
        });

        try
        {
            boolean isConnected = Utilities.checkNetworkConnection(mContext);
            if(isConnected) bannerAdView.loadAd(makeAdRequest());
            else bannerAdLoadFailed = true;
        }
        catch(Exception ex)
        {
            bannerAdLoadFailed = true;
        }
    }

    /**
     * Example: mBannerIdChoice 2 selects LOWER_BANNER2, while 0, 7 or -1 select the default
     * LOWER_BANNER unit.
     */
    private String getBannerAdUnitId()
    {
        int bannerIdChoice = (int) mBannerIdChoice;
        String bannerAdUnitId;
        switch (bannerIdChoice)
        {
            case 1:
                bannerAdUnitId = getString(R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER1);
                break;
            case 2:
                bannerAdUnitId = getString(R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER2);
                break;
            case 3:
                bannerAdUnitId = getString(R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER3);
                break;
            case 0:
            default:
                bannerAdUnitId = getString(R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER);
                break;
        }
        return bannerAdUnitId;
    }

    private String getInterstitialAdUnitId()
    {
        int interstitialIdChoice = (int) mInterstitialIdChoice;
        String interstitialAdUnitId;
        switch (interstitialIdChoice)
        {
            case 1:
                interstitialAdUnitId = getString(R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER1);
                break;
            case 0:
            default:
                interstitialAdUnitId = getString(R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER);
                break;

        }
        return interstitialAdUnitId;
    }

    /**
     * Called from onPause; hides the banner as well as pausing it, and logs exceptions instead of
     * throwing them.
     */
    void pauseBannerAd()
    {
        try
        {
            if(bannerAdView !=null)
            {
                bannerAdView.pause();
                bannerAdView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception ex)
        {
            CatchException.logException(ex);
        }
    }

    /**
     * Called from onResume; the reverse of pauseBannerAd, and a no-op when no banner exists.
     */
    void resumeBannerAd()
    {
        try
        {
            if(bannerAdView !=null)
            {
                bannerAdView.resume();
                bannerAdView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {
            CatchException.logException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // mContext must be set before toasts, network checks or ad loads use it.
        mContext = this;
        LocaleManager.setLayoutDirection(this, mLang);
        metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        currentToast = new Toast(this);
        additionalFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.additional_sound_files)));
        // viewController must exist before isPremiumPurchased, which delegates to it.
        viewController = new BaseViewController(this);
        mHidePurchaseOption = isPremiumPurchased();
        if(!isPremiumPurchased())
            billingManager = new BillingManager(this, viewController.getUpdateListener());

        mShowTransitionInterstitial = getIntent().getBooleanExtra("showTransInterstitial", false);
        mShowQuitInterstitial = getIntent().getBooleanExtra("showQuitInterstitial", false);
        mShowBannerAds = getIntent().getBooleanExtra("showBannerAds", false);
        mShowAdaptiveBanner = getIntent().getBooleanExtra("showAdaptiveBanner", false);
        mBannerIdChoice = getIntent().getLongExtra("bannerIdChoice", 0);
        mInterstitialIdChoice = getIntent().getLongExtra("interstitialIdChoice", 0);
        // Defaults to 50 when the launching intent lacks the extra.
        mAudioInterruptingTimeMin = getIntent().getLongExtra("audioTrackBreakTimeMin", 50);
        mBlockPostPermissionRequest = getIntent().getBooleanExtra("blockPostPermissionRequest", false);
        nonPersonalizedAds = getNonPersonalizationAdsStatus(getApplicationContext());
        mVolumeControl = new VolumeControl(mContext, true);
        // Saved state wins over the intent extra, which wins over 100; e.g. after a rotation that
        // saved 40 the player gets 40, and a launch with no extra gets 100. The volume is applied
        // to player 0.
        int playerVolume = (savedInstanceState!=null) ? savedInstanceState.getInt("playerVolume", 100) : getIntent().getIntExtra("playerVolume", 100);
        mVolumeControl.setPlayerVolume(0, playerVolume);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reapplies the stored language on return from any child activity.
        LocaleManager.updateConfig(mContext, mLang);

        if(requestCode == NOTIFICATION_PERMISSION_CODE && !com.ixterio.gotosleepbaby.util.Utilities.isPostNotificationAllowed(mContext))
            toastTop(R.string.permissionPostNotGranted, TOAST_TYPE_INFO);

        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                if(mVolumeControl!=null)
                {
                    // -1 marks an absent volume, so a result bundle without the key leaves the
                    // current volume alone.
                    int playerVolume = extras.getInt("playerVolume", -1);
                    if (playerVolume != -1)
                    {
                        mVolumeControl.setPlayerVolume(0, playerVolume);
                    }
                }
                // When the result bundle lacks the key, the current value is kept.
                mBlockPostPermissionRequest = extras.getBoolean("blockPostPermissionRequest", this.mBlockPostPermissionRequest);
            }
        }

        // Subclasses refresh their mute button through this hook.
        setMuteButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied first result shows the info toast; an empty grantResults array, as from a
        // cancelled request, shows nothing.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            toastTop(R.string.permissionPostNotGranted, TOAST_TYPE_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves only when a player exists; otherwise onCreate falls back to the intent extra or
        // 100.
        if(mVolumeControl.getPlayersCount()>0)
            outState.putInt("playerVolume", mVolumeControl.getPlayerVolume(0));
    }

    /**
     * Navigates straight away when premium is purchased, transition ads are off or no ad is
     * loaded; otherwise the start of the activity moves into the ad callbacks. The dismissed path
     * and the failed path both start the activity, so navigation still happens if showing fails.
     */
    protected void showInterstitialAndStartActivity(final Intent intent, final int requestCode)
    {
        if (isPremiumPurchased() || !mShowTransitionInterstitial || mInterstitial == null)//start activity if purchased or interstitial not loaded
        {
            startActivityForResult(intent, requestCode);
        }
        else //interstitial loaded and we have to show it
        {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // Cleared first so the loadInterstitial call on the next line does not return
                    // early on the stale ad.
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);
                    LocaleManager.updateConfig(mContext, mLang);
                    startActivityForResult(intent, requestCode);
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    super.onAdShowedFullScreenContent();
                    // Clearing here lets the reload after dismissal get past loadInterstitial's
                    // early return.
                    mInterstitial = null;
                }

                @Override
                public void onAdDismissedFullScreenContent()
                {
                    super.onAdDismissedFullScreenContent();
                    // The next interstitial is only requested 240 seconds later.
                    loadInterstitial(INTERSTITIAL_FILTERING_TIME);
                    LocaleManager.updateConfig(mContext, mLang);
                    startActivityForResult(intent, requestCode);
                }
            });
            mInterstitial.show(BaseActivity.this);
        }
    }

    /**
     * Clears loadInterstitialAfterStop and returns while an ad is waiting. With delay 0 it loads
     * now if online and otherwise marks a failure; with any other delay it posts
     * loadInterstitialRunnable, e.g. 120 becomes 120000 ms, and that runnable later calls back
     * here with 0.
     */
    protected void loadInterstitial(int delayInSec)
    {
        loadInterstitialAfterStop = false;
        if (mInterstitial != null)
            return;

        try
        {
            if (delayInSec == IMMEDIATELY)
            {
                boolean isConnected = Utilities.checkNetworkConnection(mContext);
                if (isConnected)
                {
                    // Removes any queued delayed load so it cannot start a second request while
                    // this one runs.
                    retryHandler.removeCallbacks(loadInterstitialRunnable);
                    InterstitialAd.load(BaseActivity.this, getInterstitialAdUnitId(), makeAdRequest(), new InterstitialAdLoadCallback()
                    {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd)
                        {
                            super.onAdLoaded(interstitialAd);
                            mInterstitial = interstitialAd;
                            interstitialAdLoadFailed = false;
                            retryHandler.removeCallbacks(loadInterstitialRunnable);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError)
                        {
                            super.onAdFailedToLoad(loadAdError);
                            mInterstitial = null;
                            interstitialAdLoadFailed = true;//retry later
                            // 1 * 60000 = 60000 ms; the runnable then calls loadInterstitial with
                            // IMMEDIATELY.
                            retryHandler.postDelayed(loadInterstitialRunnable, 1 * 60000);//retry in 1 minute
                        }
                    });
                } else
                    interstitialAdLoadFailed = true;
            }
            else//not immediately
            {
                // Cleared because a load is now queued, so the connectivity receiver does not also
                // start an immediate one.
                interstitialAdLoadFailed = false;
                retryHandler.removeCallbacks(loadInterstitialRunnable);
                retryHandler.postDelayed(loadInterstitialRunnable, delayInSec * 1000);
            }
        }
        catch (Exception e)
        {
            interstitialAdLoadFailed = true;
        }
    }

    /**
     * Delegates to viewController, so it is only valid after onCreate.
     */
    protected boolean isPremiumPurchased() { return viewController.isPremiumPurchased();}

    /**
     * createAds checks isPremiumPurchased again; when that reports a purchase, the banner is
     * destroyed and the placeholder hidden.
     */
    public void removeAdsAndRefresh()
    {
        this.mHidePurchaseOption = true;
        this.loadInterstitialAfterStop = false;
        createAds();
    }

    protected void startRemovingAds()
    {
        // Does nothing when billingManager was never created because premium was already owned at
        // creation.
        if(billingManager!=null)
        {
            try
            {
                String skuString = BillingManager.getItemName();
                String purchaseType = "inapp";
                billingManager.initiatePurchase(skuString, purchaseType);
            }
            catch(Exception pex)
            {
                // The exception text is shown to the user in an error toast instead of being
                // thrown.
                toastTop("Purchase exception: " + pex.toString(), BaseActivity.TOAST_TYPE_ERROR);
            }
        }
    }

    /**
     * Empty by default so subclasses can override it.
     */
    public void onBillingManagerSetupFinished() { }

    /**
     * Rereads the stored choice and rebuilds ads only when it changed, so new requests add or drop
     * the non-personalized extra.
     */
    public void switchAdsPersonalization()
    {
        boolean currentNonPersonalizedAdsState = getNonPersonalizationAdsStatus(this.mContext);
        if(currentNonPersonalizedAdsState != nonPersonalizedAds)
        {
            nonPersonalizedAds = currentNonPersonalizedAdsState;
            createAds();
        }
    }

    /**
     * Resets interstitial state before anything else: any loaded interstitial is dropped and
     * queued retries are cancelled, so the reload uses current settings.
     */
    protected void createAds()
    {
        final RelativeLayout layout = (RelativeLayout) findViewById(adViewLowerBoxId);
        mInterstitial = null;
        interstitialAdLoadFailed = false;
        retryHandler.removeCallbacks(loadInterstitialRunnable);
        if (isPremiumPurchased())//hide placeholder
        {
            if (layout != null)
            {
                clearAdView(layout);
                layout.setVisibility(View.GONE);
            }
        }
        else
        {
            //banner ad
            if (!mShowBannerAds || layout==null) //hide the banner view if mShowBannerAds==false.
            {
                if(layout!=null) layout.setVisibility(View.GONE);
            }
            else //premium not purchased and mShowBannerAds==true
            {
                if (mShowAdaptiveBanner)
                    loadAdaptiveBanner(layout);
                else
                    loadSmartBanner(layout);
            }

            //interstitial ad
            if (mShowTransitionInterstitial || mShowQuitInterstitial)//start load the interstitial ad if we want to show it.
                loadInterstitial(IMMEDIATELY);
        }
    }

    protected void toastTop(String message, byte toastType)
    {
        // The previous toast is cancelled even for an empty message, so an empty message only
        // hides the current toast.
        hideToast();
        if (message == null || message.equals(""))
        {
            return;
        }

        switch(toastType)
        {
            case TOAST_TYPE_ERROR:
                currentToast = Toasty.error(mContext.getApplicationContext(), message, Toast.LENGTH_LONG);
                break;
            case TOAST_TYPE_SUCCESS:
                currentToast = Toasty.success(mContext.getApplicationContext(), message);
                break;
            case TOAST_TYPE_INFO:
                currentToast = Toasty.info(mContext.getApplicationContext(), message, Toast.LENGTH_LONG);
                break;
            case TOAST_TYPE_NORMAL:
            default:
                currentToast = Toasty.normal(mContext.getApplicationContext(), message);
        }
        // Places the toast a quarter of the screen height below the top, e.g. 600 px on a 2400 px
        // tall display. Success and normal styles use Toasty's default duration.
        currentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, metrics.heightPixels / 4);
        showToastSafely(currentToast);
    }

    /**
     * Same as the string version but resolves a resource id and has no empty-message check.
     */
    protected void toastTop(int resId, byte toastType)
    {
        hideToast();

        switch(toastType)
        {
            case TOAST_TYPE_ERROR:
                currentToast = Toasty.error(mContext.getApplicationContext(), this.getString(resId), Toast.LENGTH_LONG);
                break;
            case TOAST_TYPE_SUCCESS:
                currentToast = Toasty.success(mContext.getApplicationContext(), this.getString(resId));
                break;
            case TOAST_TYPE_INFO:
                currentToast = Toasty.info(mContext.getApplicationContext(), this.getString(resId), Toast.LENGTH_LONG);
                break;
            case TOAST_TYPE_NORMAL:
            default:
                currentToast = Toasty.normal(mContext.getApplicationContext(), this.getString(resId));
        }
        currentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, metrics.heightPixels / 4);
        showToastSafely(currentToast);
    }

    protected void hideToast()
    {
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    protected void onDestroy()
    {
        // Billing is released, queued interstitial loads are cancelled and the banner is
        // destroyed, so no ad work continues after destruction.
        super.onDestroy();

        if(billingManager!=null)
            billingManager.destroy();

        retryHandler.removeCallbacks(loadInterstitialRunnable);
        RelativeLayout placeHolderLayout = (RelativeLayout) findViewById(R.id.adViewLowerBox);
        clearAdView(placeHolderLayout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(billingManager!=null)
        {
            // Purchases are refreshed only when the billing client reported an OK setup.
            if (billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK)
                billingManager.queryPurchases();
        }
        paused=false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registered on every resume and unregistered on every pause, so broadcasts arrive only
        // while in the foreground.
        registerReceiver(connectivityReceiver, filter);
        setMuteButton();
        resumeBannerAd();
    }

    @Override
    protected  void onStop()
    {
        super.onStop();

        // Remember a pending interstitial load so it can be retried once connectivity returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (retryHandler.hasCallbacks(loadInterstitialRunnable))
                loadInterstitialAfterStop = true;

        // Queued loads must not fire while stopped; on API 29 and above the pending load survives
        // only as the loadInterstitialAfterStop flag, and below API 29 the flag is not set here.
        retryHandler.removeCallbacks(loadInterstitialRunnable);
        if(currentToast!=null)
            currentToast.cancel();
    }

    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Refreshes metrics in place so later banner widths and toast offsets follow the new
     * orientation, then reapplies the locale to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LocaleManager.updateConfig(mContext, newConfig);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Set before pausing the banner so a load that finishes now is not attached.
        paused=true;
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the failure is logged instead of crashing.
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        }
        catch(Exception ex)
        {
            CatchException.logException(ex);
        }
        pauseBannerAd();
    }

    /**
     * Builds a drawable name from the base name, e.g. "x" gives "x_png" when inactive and
     * "x_png_play" otherwise; getIdentifier returns 0 when no such drawable exists.
     */
    public int getAdditionalPhotoId(int idx, boolean photoInactive)
    {
        return ((photoInactive) ? this.getResources().getIdentifier(additionalFileNames.get(idx) + "_png", "drawable", this.getPackageName()) : this.getResources().getIdentifier(additionalFileNames.get(idx) + "_png_play", "drawable", this.getPackageName()));
    }

    /**
     * Same lookup with the "_small_off" suffix when volume is off and "_small" otherwise.
     */
    public int getAdditionalPhotoIdForVolume(int idx, boolean volumeOff)
    {
        return ((volumeOff) ? this.getResources().getIdentifier(additionalFileNames.get(idx) + "_small_off", "drawable", this.getPackageName()) : this.getResources().getIdentifier(additionalFileNames.get(idx) + "_small", "drawable", this.getPackageName()));
    }

    /**
     * Volume keys are consumed by returning true and routed to mVolumeControl; all other keys go
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mVolumeControl.controlSysVolume(AudioManager.ADJUST_LOWER, true, false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mVolumeControl.controlSysVolume(AudioManager.ADJUST_RAISE, true, false);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called after onActivityResult, in onResume and on headset plug broadcasts.
     */
    public void setMuteButton()
    {
        //subclasses refresh their mute button here
    }

    /**
     * Builds a fresh request on each call; when the non-personalized flag is set it attaches an
     * AdMob adapter extras bundle with "npa" set to "1".
     */
    protected AdRequest makeAdRequest()
    {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (this.nonPersonalizedAds)
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Destroys the current banner and nulls it even if destruction throws. With a null layout the
     * banner is still destroyed, but bannerShown is left as it was.
     */
    private void clearAdView(RelativeLayout placeHolderLayout)
    {
        try
        {
            if (bannerAdView != null)
            {
                bannerAdView.removeAllViews();
                bannerAdView.pause();
                bannerAdView.destroy();
                bannerAdView = null;
            }
        }
        catch (Exception ex)
        {
            bannerAdView = null;
        }
        if (placeHolderLayout != null)
        {
            placeHolderLayout.removeAllViews();
            bannerShown = false;
        }
    }

    /**
     * Attaches the loaded banner at most once per clear, and not while paused or without a layout
     * or view.
     */
    private void showAdView(RelativeLayout layout, View adView)
    {
        if (paused || bannerShown || layout == null || adView == null)
            return;
        bannerShown = true;
        layout.setBackgroundColor(backgroundColor);
        layout.removeAllViews();//ensure AdView isn't already shown in this layout...
        layout.addView(adView);
        layout.setVisibility(View.VISIBLE);
    }

    private void showToastSafely(Toast toast)
    {
        // Skips showing when the activity is finishing; both exceptions and errors from show are
        // printed instead of thrown.
        if(!((Activity)mContext).isFinishing())
        {
            try
            {
                toast.show();
            }
            catch (Exception | Error e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles connectivity changes and headset plugs while the activity is resumed.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                boolean isConnected = Utilities.checkNetworkConnection(context);
                if (isConnected)
                {
                    // Reloads the same AdView, so its listener and fallback branch still apply to
                    // the new result.
                    if (bannerAdView != null)
                    {
                        if (bannerAdLoadFailed)
                        {
                            try
                            {
                                bannerAdView.loadAd(makeAdRequest());
                            }
                            catch (Exception ex)
                            {
                                bannerAdLoadFailed = true;
                            }
                        }
                    }
                    // A failed load wins over the after-stop marker: failure loads at once, while
                    // the marker schedules a load 120000 ms later.
                    if (interstitialAdLoadFailed)
                        loadInterstitial(IMMEDIATELY);
                    else if(loadInterstitialAfterStop)
                        loadInterstitial(120);
                }
            }
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                // Plugging or unplugging a headset lets subclasses refresh their mute button.
                setMuteButton();
            }
        }
    };
}
