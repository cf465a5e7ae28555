/*
 * Runs the app's main screen: a gallery of sound pictures whose taps start, stop and pause sounds
 * played by MusicService, plus the sleep timer, the slideshow timer, and the ads, consent and menu
 * dialogs. Playback lives in the service. The activity binds to it only while it is running, keeps
 * its own copy of the state in playbackPaused, timerSeconds, slideshowSeconds and playingSoundIds,
 * and hears back through a non-exported broadcast receiver and the ServiceConnection callbacks. A
 * gallery tap goes to startPlaybackWithAd, possibly through an interstitial, then to
 * startPlayback, which either reinitialises the bound service or starts it and leaves the sound
 * index pending until onServiceConnected. For non-premium users onCreate runs consent gathering,
 * then ads initialisation, then the notification permission check, and only after that loads
 * remote config and creates ads.
 */
package com.ixterio.gotosleepbaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.ixterio.gotosleepbaby.util.ServiceUtilities;
import com.ixterio.gotosleepbaby.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends BaseActivity, which supplies the ad, toast, dialog and banner members used throughout,
 * such as mModelessDialog, mInterstitial, toastTop, createAds and pauseBannerAd.
 */
public class ImagesActivity extends BaseActivity {

    /**
     * Name of the SharedPreferences file holding the last chosen sleep and slideshow hours and
     * minutes, which are read back to prefill the time picker dialogs.
     */
    public static final String PREFERENCES_NAME = "GTSBpreferences";
    public static final int NONE = -1;
    /**
     * Holds NONE unless startPlayback had to start the service; onServiceConnected then starts
     * that sound and resets the field to NONE.
     */
    private int pendingSoundIndex = NONE;
    /**
     * True only between onServiceConnected and the next unbind, forceStop or disconnect. Every
     * call on musicService is guarded by it, because musicService is null or stale outside that
     * window.
     */
    private boolean serviceBound = false;
    private Uri pendingUri = null;

    /**
     * Gates the lifecycle toasts and the connection log line.
     */
    public static boolean debug = false;

    /**
     * soundNames, soundFileNames and soundIds are parallel lists read from resources, all indexed
     * by the same sound index that the gallery, the service and playingSoundIds use.
     */
    private ArrayList<String> soundNames;
    private ArrayList<String> soundFileNames;
    AudioManager audioManager;
    private Intent serviceIntent;
    private final ArrayList<Integer> soundIds = new ArrayList<>();
    private Gallery gallery;
    /**
     * Seconds set for the sleep timer, or TIMER_STATE_OFF. It is saved across recreation under the
     * key timer and overwritten from the service on each connection.
     */
    private int timerSeconds = TIMER_STATE_OFF;
    /**
     * Seconds set for the slideshow timer, or TIMER_STATE_OFF. It is replaced from the service on
     * each connection.
     */
    private int slideshowSeconds = TIMER_STATE_OFF;

    public static final int RATE_TRIGGER = 2; //runs to ask for rating
    private ToggleButton timerToggle;
    private TextView timerView;
    /**
     * True while nothing is meant to play. It starts true and is cleared by startPlayback or
     * onServiceConnected. It decides whether onPause unbinds, whether onDestroy stops the service
     * and whether the timer button is enabled.
     */
    private boolean playbackPaused = true;
    /**
     * Created after initViews, so the first populateGallery sees null here; the ads reach the
     * gallery later through the helper's listener.
     */
    NativeAdsHelper nativeAdsHelper = null;
    /**
     * Sound indexes whose gallery items are marked as playing. startPlayback appends to it and
     * hideButtonBar clears it. An empty list makes the back key open the quit dialog instead of
     * stopping playback.
     */
    private List<Integer> playingSoundIds = new ArrayList<>();

    /**
     * Zero means a timer is off; both the sleep and the slideshow timer use it.
     */
    public static int TIMER_STATE_OFF = 0;
    private MusicService musicService;

    /**
     * Guards MobileAds.initialize so the SDK is set up once, even when initAds is reached more
     * than once.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    /**
     * Set from the consent result; it makes the terms of use dialog show the manage options link.
     */
    private boolean privacyOptionsRequired = false;

    // BroadcastReceiver to receive broadcasts from MusicService
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only in bindMusicServiceIfRunning and removed in unbindMusicService, so
            // broadcasts arrive only while the activity is tied to a running service.
            onServiceBroadcast(intent);
        }
    };

    /* Enable vector drawables from resources on pre-Lollipop devices. */
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The app details settings screen opened from the notification permission dialog. Ads
        // config is loaded on return, whether or not the permission was granted there.
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            if (!isPremiumPurchased()) loadRemoteConfig();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug) Toast.makeText(getApplicationContext(), "activity onCreate()", Toast.LENGTH_LONG).show();

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_images);

        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Status bar colouring needs API 21; older devices keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.parseColor("#FF33152C"));
        }

        // Restores what onSaveInstanceState wrote, before any view or service code reads these
        // fields.
        if (savedInstanceState != null) {
            timerSeconds = savedInstanceState.getInt("timer");
            playbackPaused = savedInstanceState.getBoolean("pause_state", false);
        }

        soundNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        soundFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
        // An entry that is missing from the typed array is stored as 0, and populateGallery skips
        // rows whose id is 0.
        TypedArray allSounds = getResources().obtainTypedArray(R.array.all_sounds);
        soundIds.clear();
        for (int i = 0; i < allSounds.length(); i++) {
            int soundId = allSounds.getInt(i, 0);
            soundIds.add(soundId);
        }
        // A TypedArray must be recycled once its values are copied out.
        allSounds.recycle();

        onStateRestored(true);

        // Each slider change re-sends the scaled volume to the bound service through
        // applyPlayerVolume.
        mVolumeControl.setImagesActivity(this);
        mVolumeControl.setOnPlayerVolumeChangeListener(new PlayerVolumeChangeListener() {
            @Override
            public void onPlayerVolumeChangeListener(int playerIndex) {
                applyPlayerVolume(playerIndex);
                onVolumeStep(playerIndex);
            }
        });

        // One intent is reused for starting, binding and stopping the service.
        serviceIntent = new Intent(getApplicationContext(), MusicService.class);
        String country = LocaleManager.getSystemCountry(mContext);
        String purchaseOptionCountries = "AX FO GF PF GI GL GP VA IS LI MQ YT MC NC NO RE BL SM MF PM SJ GB WF AL GH GE KZ KE MA TR ZW NZ AU BH BD BY CM KH CA CL AT BE BG HR CY CZ DK EE FI FR GR ES NL IE LT LU LV MT DE PL PT RO SK SI SE HU IT IN ID MY MX MD NG NO OM RU SA RS SG ZA KR TW TH UA AE GB US GU MP PW PR AS VI MH UZ VN BR EG";
        // The purchase option is hidden for premium users, when the country is empty, or when the
        // country code is not in the space-separated list above. For example, "GB" keeps it shown
        // and an empty country hides it.
        if (isPremiumPurchased() || country.isEmpty() || !purchaseOptionCountries.contains(country)) {
            mHidePurchaseOption = true;
        }
        // Updates the stored run counter that showQuitDialog later compares with RATE_TRIGGER.
        Utilities.storeAppVersionCodeAndRunCounter(mContext);

        initViews();
        nativeAdsHelper = new NativeAdsHelper(this);
        // When native ads are ready they are placed among the gallery items and the gallery is
        // redrawn.
        nativeAdsHelper.setListener(() -> {
            nativeAdsHelper.insertAdsInMenuItems(gallery);
            gallery.update();
        });

        // Non-premium users go through consent first, and the chain ends in loadRemoteConfig
        // through initAds and checkNotificationPermission. Premium users get only the notification
        // check, which then loads no config.
        if (!isPremiumPurchased()) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // On success the consent form is shown if one is required; on failure ads are still
            // initialised.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> showConsentForm(consentInformation),
                    error -> onConsentFailed(error));
        } else {
            checkNotificationPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The hardware volume keys adjust the media stream while this activity is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the service is running, the activity rebinds to it; otherwise any playing marks and
        // timers left from before are cleared.
        if (!bindMusicServiceIfRunning()) {
            playbackPaused = true;
            resetPlayback();
        }
        updateTimerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the receiver and the binding only while playing. A started service keeps running
        // after unbind, and onResume rebinds it.
        if (!playbackPaused) {
            unbindMusicService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (debug) Toast.makeText(getApplicationContext(), "activity onStop()", Toast.LENGTH_LONG).show();
    }

    /**
     * Destroying the activity while sound plays also stops the service, unless the activity is
     * only recreated for a configuration change.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug) Toast.makeText(getApplicationContext(), "activity onDestroy()", Toast.LENGTH_LONG).show();
        // The gallery may still be null if onCreate did not reach initViews.
        if (gallery != null) {
            gallery.destroy();
        }
        if (!playbackPaused && !isChangingConfigurations()) {
            stopMusicService();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putInt("timer", timerSeconds);
        outState.putBoolean("pause_state", playbackPaused);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onStateRestored(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request made in requestPostNotificationPermission. Ads config is loaded whatever the
        // user answered.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION_CODE && !isPremiumPurchased()) {
            loadRemoteConfig();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; other keys get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back with nothing playing asks whether to quit, and back while playing stops all sounds
        // instead. The event is consumed either way.
        if (playingSoundIds != null && playingSoundIds.isEmpty()) {
            showQuitDialog();
        } else {
            pauseAll();
        }
        return true;
    }

    private void checkNotificationPermission() {
        // The permission dialog opens only if it has not been shown yet
        // (requestPostNotificationPermission sets mBlockPostPermissionRequest), the permission is
        // not held and the stored status still allows asking. Otherwise non-premium users go
        // straight to loading remote config.
        if (!mBlockPostPermissionRequest && !Utilities.isPostNotificationAllowed(mContext)
                && Utilities.needToShowPermissionRequest(mContext, Manifest.permission.POST_NOTIFICATIONS)) {
            requestPostNotificationPermission();
        } else {
            if (!isPremiumPurchased()) loadRemoteConfig();
        }
    }

    private void initAds() {
        // getAndSet returns the old value, so only the first call initialises the SDK and sets the
        // interstitial volume.
        if (!adsInitialized.getAndSet(true)) {
            MobileAds.initialize(this);
            MobileAds.setAppVolume(INTERSTITIAL_AD_VOLUME_LOW);
        }
        // Runs on every call, so the permission and remote config step follows each consent
        // outcome.
        checkNotificationPermission();
    }

    private void handleConsentResult(ConsentInformation consentInformation, FormError error) {
        // A form error is only logged; the flow still goes on to check whether ads may be
        // requested.
        if (error != null) {
            // Consent gathering failed.
            Log.w(ImagesActivity.class.getSimpleName(), String.format("%s: %s",
                    error.getErrorCode(), error.getMessage()));
        }
        if (consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            privacyOptionsRequired = true;
        }
        // When consent does not allow ad requests the chain stops here, with no ads setup, no
        // notification check and no remote config.
        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    private void showConsentForm(ConsentInformation consentInformation) {
        // The library shows the form only when consent is needed, and the callback runs in both
        // cases.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, error -> {
            handleConsentResult(consentInformation, error);
        });
    }

    private void onConsentFailed(FormError error) {
        Log.w(ImagesActivity.class.getSimpleName(), String.format("%s: %s",
                error.getErrorCode(), error.getMessage()));
        // Ads are initialised even when the consent info update fails.
        initAds();
    }

    /**
     * Reads the remote config values, then fetches and activates the latest ones and creates the ads.
     */
    void loadRemoteConfig() {
        // Any exception while setting up Remote Config is logged, and ads are still created from
        // the values already held.
        try {
            mRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Debuggable builds fetch on every call. Other builds accept cached values up to 10800
            // seconds, or three hours, old.
            long minimumFetchInterval = com.medio.myutilities.Utilities.isDebugable(mContext) ? 0L : 10800L;
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(minimumFetchInterval)
                    .build();
            mRemoteConfig.setConfigSettingsAsync(configSettings);
            mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // These reads take the values active before this fetch, so ad flags are set even if
            // the fetch never completes.
            mShowTransitionInterstitial = mRemoteConfig.getBoolean("transition_interstitial_enable");
            mShowQuitInterstitial = mRemoteConfig.getBoolean("quit_interstitial_enable");
            mShowBannerAds = mRemoteConfig.getBoolean("lower_banner_enable");
            mShowAdaptiveBanner = mRemoteConfig.getBoolean("show_adaptive_banner");
            mBannerIdChoice = mRemoteConfig.getLong("lower_banner_id_choice");
            mInterstitialIdChoice = mRemoteConfig.getLong("interstitial_id_choice");
            mAudioInterruptingTimeMin = mRemoteConfig.getLong("autrack_break_time_min");
            // The listeners are scoped to this activity. On success the values are read again, the
            // native ad config is stored and ads are created; on failure only createAds runs.
            mRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        mShowTransitionInterstitial = mRemoteConfig.getBoolean("transition_interstitial_enable");
                        mShowQuitInterstitial = mRemoteConfig.getBoolean("quit_interstitial_enable");
                        mShowBannerAds = mRemoteConfig.getBoolean("lower_banner_enable");
                        mShowAdaptiveBanner = mRemoteConfig.getBoolean("show_adaptive_banner");
                        mBannerIdChoice = mRemoteConfig.getLong("lower_banner_id_choice");
                        mInterstitialIdChoice = mRemoteConfig.getLong("interstitial_id_choice");
                        mAudioInterruptingTimeMin = mRemoteConfig.getLong("autrack_break_time_min");
                        // The three positions and the A/B flag are stored before native ads load,
                        // so the helper knows where to insert them.
                        if (nativeAdsHelper != null) {
                            List<Integer> nativeAdPositions = new ArrayList<>();
                            nativeAdPositions.add((int) mRemoteConfig.getLong("native_ad_first_pos"));
                            nativeAdPositions.add((int) mRemoteConfig.getLong("native_ad_second_pos"));
                            nativeAdPositions.add((int) mRemoteConfig.getLong("native_ad_third_pos"));
                            nativeAdsHelper.storeNativeConfig(nativeAdPositions, mRemoteConfig.getBoolean("gotosleep_ab_test"));
                            nativeAdsHelper.loadNativeAds();
                        }
                        createAds();
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    createAds();
                }
            });
        } catch (Exception e) {
            CatchException.logException(e);
            createAds();
        }
    }

    private void onStateRestored(boolean onCreate) {
    }

    private void initViews() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Fills metrics with the display size; populateGallery reads its width.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        timerView = (TextView) findViewById(R.id.timerView);
        timerToggle = (ToggleButton) findViewById(R.id.button_bar_timer);

        //show roboto thin for main label
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        timerView.setTypeface(tf);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((AppBarLayout) findViewById(R.id.app_bar)).getLayoutParams();
        // Swaps in FixAppBarLayoutBehavior as the app bar's coordinator behavior.
        params.setBehavior(new FixAppBarLayoutBehavior());

        findViewById(R.id.button_bar_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleSleepTimer();
            }
        });

        findViewById(R.id.button_bar_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showMenuDialog();
            }
        });
        findViewById(R.id.button_bar_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stops all sounds first, then may ask for a rating.
                pauseAll();
                MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true);
            }
        });
        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showMenuDialog();
            }
        });

        // The gallery is built over the sound id list and filled right away, before
        // nativeAdsHelper exists.
        gallery = new Gallery(this, soundIds);

        populateGallery();
    }

    /**
     * Populates the gallery on the UI.
     */
    private void populateGallery() {
        // Photo names share the indexes of soundNames, so sound_files and all_sounds must both be
        // at least as long as the sounds array.
        TypedArray photos = getResources().obtainTypedArray(R.array.sound_files);
        int screenWidth = metrics.widthPixels;
        int photoScaleToHeight = 0;
        boolean isFirst = true;

        for (int i = 0; i < soundNames.size(); i++) {

            // Rows with sound id 0 or the "--" placeholder name get no gallery item, so gallery
            // positions can differ from sound indexes.
            if (soundIds.get(i) == 0) continue;

            if (soundNames.get(i).contentEquals("--")) continue;//<-- empty rows

            // getIdentifier returns 0 when no drawable has that name.
            int photoId = getResources().getIdentifier(photos.getString(i), "drawable", getPackageName());

            // Only the first kept photo is measured, and every item is sized from it.
            if (isFirst) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds no pixels are decoded; only outWidth and outHeight are
                // filled.
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // For example, a 720 by 480 photo on a screen 1080 pixels wide gives 1080 / 720 ×
                // 480 = 720 pixels of height for every item.
                BitmapFactory.decodeResource(getResources(), photoId, options);

                // height of the first photo scaled to the screen width, used for all items
                photoScaleToHeight = (int) (((float) screenWidth / options.outWidth) * options.outHeight);
                isFirst = false;
            }
            // The sound index i travels with each item, which keeps the item tied to its sound
            // even where rows were skipped.
            gallery.add(photoId, soundNames.get(i), i, screenWidth, photoScaleToHeight);
        }

        // Null on the first call from initViews; the helper's listener inserts the ads later.
        if (nativeAdsHelper != null) {
            nativeAdsHelper.insertAdsInMenuItems(gallery);
        }

        gallery.clearGalleryBackgroundColor();
        gallery.update();

        photos.recycle();
    }

    /**
     * Binds to the {@link MusicService} if it is running and registers the broadcast receiver.
     */
    private boolean bindMusicServiceIfRunning() {
        // Nothing is bound or registered when the service is not running. The false result lets
        // onResume reset the screen in that case.
        if (ServiceUtilities.isMusicServiceRunning(getApplicationContext())) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The receiver is registered as not exported, so only this app's broadcasts on that
            // action reach it.
            ContextCompat.registerReceiver(mContext,
                    serviceReceiver,
                    new IntentFilter("com.ixterio.gotosleepbaby.broadcast"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            return true;
        }
        return false;
    }

    /**
     * Unregisters the receiver and unbinds from the service, without stopping it.
     */
    private void unbindMusicService() {
        try {
            // unregisterReceiver throws when the receiver is not registered, as on a second call;
            // that case is caught and printed.
            unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The flag is cleared before unbindService, so a second call skips the unbind.
            if (serviceBound) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            CatchException.logException(e);
        }
    }

    private void pauseForAd() {
        // Marks playback as paused while an interstitial covers the screen; startPlayback, run
        // from the ad callbacks, clears the mark again.
        playbackPaused = true;
        if (serviceBound) {
            musicService.pause();
        }
    }

    private void startPlayback(final int itemPosition, final int soundIndex) {
        if (gallery != null) {
            gallery.startPlaying(itemPosition);
        }
        playbackPaused = false;
        // Recorded so that hideButtonBar can later unmark this gallery item.
        playingSoundIds.add(soundIndex);
        // A bound service switches to the new sound at once. Otherwise the index waits in
        // pendingSoundIndex until onServiceConnected starts it.
        if (serviceBound) {
            musicService.reinit(soundIndex);
        } else {
            pendingSoundIndex = soundIndex;
            startMusicService();
        }
    }

    private void startMusicService() {
        Context context = getApplicationContext();
        // The service is started as a foreground service only when it is not already running, and
        // is then bound.
        if (!ServiceUtilities.isMusicServiceRunning(context)) {
            ContextCompat.startForegroundService(context, serviceIntent);
        }
        bindMusicServiceIfRunning();
    }

    private void toggleSlideshowTimer() {
        // When the timer is off this opens the picker. When it is on, it is turned off locally and
        // in a bound service, with a toast only while playing.
        if (slideshowSeconds == TIMER_STATE_OFF) {
            showSlideshowTimerDialog();
        } else {
            slideshowSeconds = TIMER_STATE_OFF;
            if (serviceBound) {
                musicService.setSlideshowTimer(TIMER_STATE_OFF);
            }
            if (!playbackPaused) {
                toastTop(getString(R.string.slideshow_stop), TOAST_TYPE_INFO);
            }
        }
        updateTimerUi();
    }

    private void toggleSleepTimer() {
        // When the timer is off this opens the picker. When it is on, it is turned off locally
        // and, if bound, in the service; the toast shows only while playing.
        if (timerSeconds == TIMER_STATE_OFF) {
            showSleepTimerDialog();
        } else {
            timerSeconds = TIMER_STATE_OFF;
            if (serviceBound) {
                musicService.setTimer(TIMER_STATE_OFF);
                // Default volumes are restored in the service together with cancelling the timer.
                musicService.restoreDefaultVolumes();
            }
            if (!playbackPaused) {
                toastTop(getString(R.string.timerOff), TOAST_TYPE_INFO);
            }
        }
        updateTimerUi();
    }

    private void updateTimerUi() {
        // When the timer is off, the text is reset to the zero time and hidden. When it is on, the
        // text is shown and kept current by showTimerText.
        if (timerSeconds == TIMER_STATE_OFF) {
            if (timerToggle != null) timerToggle.setChecked(false);
            timerView.setText(MusicService.timerToString(0));
            timerView.setVisibility(View.GONE);
        } else {
            if (timerToggle != null) timerToggle.setChecked(true);
            timerView.setVisibility(View.VISIBLE);
        }
        // The timer button can be used only while sound is playing.
        if (timerToggle != null) timerToggle.setEnabled(!playbackPaused);
    }

    private void showSlideshowTimerDialog() {
        MyTimePickerDialog.OnTimeSetListener listener = new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minutes) {
                // The slideshow time is applied only with a bound service; otherwise the picked
                // value is dropped and not saved.
                if (serviceBound) {
                    // For example, 1 hour 30 minutes gives 3600 + 1800 = 5400 seconds, while 0:00
                    // gives 0 and is ignored.
                    int slideshowSeconds = hour * 3600 + minutes * 60;
                    if (slideshowSeconds > 0) {
                        musicService.setSlideshowTimer(slideshowSeconds);
                        ImagesActivity.this.slideshowSeconds = slideshowSeconds;
                        toastTop(getString(R.string.slideshow_start), TOAST_TYPE_INFO);
                        updateTimerUi();
                        showSlideshowTime(MusicService.timerToString(slideshowSeconds));
                        // The chosen hours and minutes prefill the picker next time.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
                        editor.putInt("slideshowHours", hour);
                        editor.putInt("slideshowMins", minutes);
                        editor.apply();
                    }
                }
            }
        };
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // The picker opens with the last saved hours and minutes, which are 0 and 0 the first
        // time.
        mModelessDialog = new MyTimePickerDialog(mContext, listener, prefs.getInt("slideshowHours", 0), prefs.getInt("slideshowMins", 0));
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // On dismissal the modeless dialog field is cleared, the mute button is refreshed
                // and the banner paused before show is resumed.
                mModelessDialog = null;
                setMuteButton();
                resumeBannerAd();
            }
        });
        mModelessDialog.setTitle(getString(R.string.setSlideshowTimer));
        mModelessDialog.setOwnerActivity((Activity) mContext);
        pauseBannerAd();
        mModelessDialog.show();
    }

    private void showSleepTimerDialog() {
        MyTimePickerDialog.OnTimeSetListener listener = new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minutes) {
                // For example, 0 hours and 45 minutes gives 2700 seconds. A total of 0 leaves the
                // timer unchanged.
                int timerSeconds = hour * 3600 + minutes * 60;
                if (timerSeconds > 0) {
                    ImagesActivity.this.timerSeconds = timerSeconds;
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
                    editor.putInt("timerHours", hour);
                    editor.putInt("timerMins", minutes);
                    editor.apply();
                    // When unbound, the time is kept only in timerSeconds. onServiceConnected
                    // sends it to the service only if playbackPaused is still true at that
                    // moment.
                    boolean timerStarted = false;
                    if (serviceBound) {
                        musicService.setTimer(ImagesActivity.this.timerSeconds);
                        updateTimerUi();
                        showTimerText(MusicService.timerToString(timerSeconds));
                        timerStarted = true;
                    }
                    // The rating dialog may appear instead of the timer toast. The toast also
                    // needs the timer to have reached the service.
                    if (!MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true) && timerStarted) {
                        toastTop(getString(R.string.timerOn), TOAST_TYPE_INFO);
                    }
                }
            }
        };
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        mModelessDialog = new MyTimePickerDialog(mContext, listener, prefs.getInt("timerHours", 0), prefs.getInt("timerMins", 0));
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                mModelessDialog = null;
                setMuteButton();
                resumeBannerAd();
            }
        });
        mModelessDialog.setTitle(getString(R.string.setTimer));
        mModelessDialog.setOwnerActivity((Activity) mContext);
        pauseBannerAd();
        mModelessDialog.show();
    }

    private void showTimerText(final String text) {
        final View view = timerView;
        // The text is set only while the timer is on, and this is checked again after the 25 ms
        // delay, so a timer turned off in between leaves the text alone.
        if (view != null && timerSeconds != TIMER_STATE_OFF) {
            view.postDelayed(new Runnable() {
                public void run() {
                    if (timerSeconds != TIMER_STATE_OFF) {
                        timerView.setText(text);
                    }
                }
            }, 25);
        }
    }

    private boolean showQuitInterstitial() {
        // Shown only for non-premium users, when remote config enables quit ads and an
        // interstitial is loaded. The result tells the caller whether to skip the rating dialog.
        if (!isPremiumPurchased() && mShowQuitInterstitial && mInterstitial != null) {

            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // After dismissal the next ad loads with INTERSTITIAL_FILTERING_TIME, and the
                    // app locale from mLang is applied again.
                    loadInterstitial(INTERSTITIAL_FILTERING_TIME);
                    LocaleManager.updateConfig(mContext, mLang);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    // An ad that failed to show is dropped and a new one is requested at once.
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // The ad is dropped once shown, so the same ad object is never shown twice.
                    mInterstitial = null;
                }
            });
            hideToast();
            mInterstitial.show(ImagesActivity.this);
            return true;
        }
        return false;
    }

    /**
     * With a transition ad, playback starts when the ad is dismissed or fails to show. Without one,
     * it starts at once.
     */
    private void startPlaybackWithAd(final int itemPosition, final int soundIndex) {
        // Uses the same gating as the quit ad, but with the transition flag from remote config.
        if (!isPremiumPurchased() && mShowTransitionInterstitial && mInterstitial != null) {

            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    loadInterstitial(INTERSTITIAL_FILTERING_TIME);
                    LocaleManager.updateConfig(mContext, mLang);
                    startPlayback(itemPosition, soundIndex);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);
                    startPlayback(itemPosition, soundIndex);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    mInterstitial = null;
                }
            });
            // Playback is marked paused and the service paused before the ad takes the screen.
            pauseForAd();
            hideToast();
            mInterstitial.show(ImagesActivity.this);
        } else {
            startPlayback(itemPosition, soundIndex);
        }
    }

    private void stopSound(int soundIndex) {
        // Nothing happens while unbound.
        if (serviceBound) {
            musicService.stop(soundIndex);
            // When the service has no players left after this stop, the whole service is stopped
            // and the screen reset.
            if (musicService.isPlayersMapEmpty()) {
                playbackPaused = true;
                stopMusicService();
            }

        }
    }

    private void pauseAll() {
        // Marks playback paused first, asks a bound service to fade out on close, then stops the
        // service even when unbound.
        playbackPaused = true;
        if (serviceBound) {
            musicService.setFadingOnClose();
        }
        stopMusicService();
    }

    private void stopMusicService() {
        // Unbinding first makes serviceBound false, so the timer toggles run by resetPlayback
        // change only local state.
        unbindMusicService();
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        resetPlayback();
    }

    private void resetPlayback() {
        // Unmarks gallery items and hides the bar only when something is marked, then turns off
        // whichever timers are on.
        if (playingSoundIds != null && !playingSoundIds.isEmpty()) {
            hideButtonBar();
        }
        if (timerSeconds != TIMER_STATE_OFF) {
            // A running timer is turned off here rather than opening the dialog, since
            // timerSeconds is not TIMER_STATE_OFF.
            toggleSleepTimer();
        }
        if (slideshowSeconds != TIMER_STATE_OFF) {
            toggleSlideshowTimer();
        }
        updateTimerUi();
    }

    private void hideButtonBar() {
        for (int i = 0; i < playingSoundIds.size(); i++) {
            gallery.stopPlaying(playingSoundIds.get(i));
        }
        playingSoundIds.clear();
        final LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        // isShown is false when the bar or a parent is hidden; in that case the bar is hidden
        // without animation.
        if (buttonBar.isShown()) {
            final Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_out);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The bar is hidden after the zoom-out only if no item started playing again
                    // during the animation.
                    if (!gallery.checkIsPlaying()) {
                        buttonBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                }
            });
            buttonBar.startAnimation(a);
        } else {
            buttonBar.setVisibility(View.GONE);
        }
    }

    private void onVolumeStep(int volumeStep) {

    }

    private void applyPlayerVolume(int playerIndex) {
        // Sends the scaled value for the player whose slider changed.
        if (serviceBound) {
            musicService.setVolume(playerIndex, mVolumeControl.getScaledPlayerVolume(playerIndex));
        }
        // A change to player 0 also re-sends the scaled volume of every other player that is
        // playing. For example, with three players, indexes 1 and 2 are re-sent when both play.
        if (playerIndex == 0) {
            for (int i = 1; i < mVolumeControl.getPlayersCount(); i++) {
                if (serviceBound && mVolumeControl.isPlayerPlaying(i)) {
                    musicService.setVolume(i, mVolumeControl.getScaledPlayerVolume(i));
                }
            }
        }
    }

    private void showSlideshowTime(final String time) {
    }

    public void changePlayerState(final int playerIndex) {
    }

    public boolean getABTestState() {
        // Without a helper, the A/B state is reported as false.
        if (nativeAdsHelper != null) {
            return nativeAdsHelper.getABTestState();
        }
        return false;
    }

    public int getPhotoId(final int index) {
        // Looks up the drawable named by the file name at that index; the result is 0 if no
        // drawable has that name.
        return getResources().getIdentifier(soundFileNames.get(index), "drawable", getPackageName());
    }

    public int getSoundId(final int index) {
        // Uses the same file name, but looks it up among the raw resources.
        return getResources().getIdentifier(soundFileNames.get(index), "raw", getPackageName());
    }

    public void setFromGalleryClickOnRingtone(final int soundIndex) {
    }

    public void setFromGalleryClickOnPlay(final int itemPosition, final int soundIndex){
        // A gallery play tap may show a transition interstitial before the sound starts.
        startPlaybackWithAd(itemPosition, soundIndex);
    }

    public void setFromGalleryClickOnPause(final int soundIndex) {
        // Stops that sound, then shows the quit interstitial if one is ready, or otherwise may
        // show the rating dialog.
        stopSound(soundIndex);
        if (!showQuitInterstitial()) MyRatingDialog.showRatingDialogIfNeeded(this, true);
    }

    public void onHeaderClick() {
    }

    // BroadcastReceiver callback, receiving and distributing
    // broadcasts from MusicService about playback events.
    private void onServiceBroadcast(Intent intent) {
        // Either extra may be absent, in which case the value is null.
        String slideshowTime = intent.getStringExtra("slideshowTimer");
        String timerTime = intent.getStringExtra("timer");
        // forceStop acts only while bound. serviceBound is cleared first, so unbindMusicService
        // inside stopMusicService only removes the receiver, and the single unbind follows right
        // after.
        if (intent.getBooleanExtra("forceStop", false)) {
            if (serviceBound) {
                serviceBound = false;
                playbackPaused = true;
                stopMusicService();
                unbindService(serviceConnection);
            }
        }
        // The timer texts are forwarded on every broadcast, whether or not it carried forceStop.
        showTimerText(timerTime);
        showSlideshowTime(slideshowTime);
    }

    // Defines callbacks for binding to the service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) iBinder;
            // A repeat callback while already bound is ignored.
            if (!serviceBound) {
                musicService = binder.getService();

                serviceBound = true;
                if (pendingSoundIndex != NONE) {
                    // Starts the sound queued by startPlayback, passing the service every sound id
                    // and the break time from remote config.
                    musicService.start(pendingSoundIndex, soundIds, mAudioInterruptingTimeMin);
                    pendingSoundIndex = NONE;
                }
                // This branch runs only when the binding was set up while playbackPaused was
                // true, for example on resume with the service running. A sleep time kept while
                // unbound is handed to the service here.
                if (playbackPaused) {
                    playbackPaused = false;
                    if (timerSeconds != TIMER_STATE_OFF) {
                        musicService.setTimer(timerSeconds);
                        toastTop(getString(R.string.timerOn), TOAST_TYPE_INFO);
                    }
                }
                // After connecting, the service's timers replace the local values.
                timerSeconds = musicService.getTimer();
                slideshowSeconds = musicService.getSlideshowTimer();
                updateTimerUi();
                if (debug)
                    Log.d("ImagesActivity", "onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service connection was lost. Clearing these fields makes every guarded call skip
            // the service until the next bind.
            musicService = null;
            serviceBound = false;
            updateTimerUi();
            Log.e("MusicService", "onServiceDisconnected");
        }
    };

    /**
     * Asks for the post notification permission, explaining why it is needed.
     */
    protected void requestPostNotificationPermission() {
        // The rationale state is recorded for later checks by needToShowPermissionRequest and
        // neverAskAgainSelected.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            Utilities.setShouldShowStatus(mContext, Manifest.permission.POST_NOTIFICATIONS);
        }
        final AlertDialog.Builder aDialog = Utilities.createThemedAlertDialog(this);
        aDialog.setTitle(R.string.permissionRequired);
        aDialog.setMessage(getString(R.string.postNotificationPermissionInfo));
        aDialog.setPositiveButton(this.getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clearing this flag stops dismissal from loading remote config;
                // onRequestPermissionsResult or onActivityResult loads it instead.
                mRestoreAdOnDismissPermissionRequest = false;
                Utilities.setDontShowPermissionRequest(mContext, Manifest.permission.POST_NOTIFICATIONS);
                // On API 33 and above, once never ask again is chosen, the system prompt no longer
                // appears, so the app details settings open instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && Utilities.neverAskAgainSelected(ImagesActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // the permission can only be granted in the app settings
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    try {
                        startActivityForResult(intent, NOTIFICATION_PERMISSION_CODE);
                    } catch (Exception e) {
                        CatchException.logException(e);
                        toastTop(getString(R.string.permissionIntentException), TOAST_TYPE_ERROR);
                    }
                } else {
                    ActivityCompat.requestPermissions(ImagesActivity.this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION_CODE);
                }
            }
        });
        // Not now leaves mRestoreAdOnDismissPermissionRequest true, so dismissal loads remote
        // config for non-premium users, as cancelling does.
        aDialog.setNegativeButton(this.getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                toastTop(R.string.permissionPostNotGranted, TOAST_TYPE_INFO);
            }
        });
        mModelessDialog = aDialog.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                mModelessDialog = null;
                if (mRestoreAdOnDismissPermissionRequest && !isPremiumPurchased()) {
                    loadRemoteConfig();
                }
            }
        });
        mModelessDialog.setCancelable(true);
        mModelessDialog.setOwnerActivity(this);
        // Stops checkNotificationPermission from opening this dialog again.
        mBlockPostPermissionRequest = true;
        // Set before show; only the OK button clears it.
        mRestoreAdOnDismissPermissionRequest = true;
        mModelessDialog.show();
    }

    /**
     * Shares the app through the standard Android Application Chooser.
     */
    public void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The shared text is the app name, a full stop, a blank line, then the store link prefix
        // followed by this package name.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ".\n\n" + getString(R.string.playAppUri) + getPackageName());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.shareUsing)));
    }

    /**
     * Gets other apps from Google Play.
     */
    public void showOtherAppDialog() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppStore)));
        try {
            // The store URI is tried first, then the web URI if nothing handles it, and an error
            // toast is shown if neither resolves.
            if (intent.resolveActivity(getPackageManager()) == null) {//<-- if there is no Playstore
                Intent intentAlt = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppUri)));
                if (intentAlt.resolveActivity(getPackageManager()) != null) {
                    startActivity(intentAlt);
                }
                else {
                    toastTop(getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
                }
            } else {
                startActivity(intent);
            }
        } catch (Exception ee) {
            CatchException.logException(ee);
            toastTop(getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
        }
    }

    /**
     * Gets this app from Google Play.
     */
    public static void startMarketPage(final BaseActivity activity, final String packageName) {
        // Follows the same store-then-web fallback as showOtherAppDialog, but for any package name
        // given.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppStore) + packageName));
        try {
            if (intent.resolveActivity(activity.getPackageManager()) == null) {//<-- if there is no Playstore
                Intent intentAlt = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppUri) + packageName));
                if (intentAlt.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intentAlt);
                } else {
                    activity.toastTop(activity.getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
                }
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            CatchException.logException(e);
            activity.toastTop(activity.getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
        }
    }

    /**
     * Displays modeless dialog showing the terms of use
     */
    private void showTermsOfUse() {

        final AlertDialog.Builder aDialog = Utilities.createThemedAlertDialog(mContext);
        final LayoutInflater helpDialogInflater = getLayoutInflater();
        final View alertDialogLayout = helpDialogInflater.inflate(R.layout.terms_of_use_dlg, null);
        aDialog.setView(alertDialogLayout);
        WebView webView = Utilities.prepareWebViewPage(mContext, alertDialogLayout);

        aDialog.setPositiveButton(this.getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The switch shows and stores the non-personalized ads choice; switchAdsPersonalization
        // applies it when the dialog closes.
        SwitchCompat switchCompat = alertDialogLayout.findViewById(R.id.personalized_ads_switch);
        switchCompat.setChecked(BaseActivity.getNonPersonalizationAdsStatus(mContext));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BaseActivity.storeNonPersonalizationAdsStatus(mContext, checked);
            }
        });
        SpannableString spString = new SpannableString(getString(R.string.requestRemoveData));
        spString.setSpan(new UnderlineSpan(), 0, spString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView clearData = alertDialogLayout.findViewById(R.id.clear_analytics_data);
        clearData.setText(spString);
        clearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the analytics data collected on this device and confirms with a toast.
                FirebaseAnalytics.getInstance(mContext).resetAnalyticsData();
                toastTop(R.string.dataRemoved, TOAST_TYPE_SUCCESS);
            }
        });

        // A one-element array lets the click listener set a flag that the dismiss listener reads.
        final boolean[] manageWasPressed = {false};
        // The manage options link appears only when consent reported that privacy options are
        // required.
        if (privacyOptionsRequired) {
            SpannableString sP = new SpannableString(getString(R.string.manageOptions));
            sP.setSpan(new UnderlineSpan(), 0, sP.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final TextView manageOptions = alertDialogLayout.findViewById(R.id.manage_options);
            manageOptions.setText(sP);
            manageOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manageWasPressed[0] = true;
                    UserMessagingPlatform.showPrivacyOptionsForm(ImagesActivity.this, error -> {
                        if (error != null) {
                            toastTop(error.getMessage(), TOAST_TYPE_INFO);
                        }
                    });
                }
            });
            manageOptions.setVisibility(View.VISIBLE);
        }
        mModelessDialog = aDialog.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                mModelessDialog = null;
                setMuteButton();
                resumeBannerAd();
                // Applies the personalization switch. Ads are recreated only if the privacy
                // options form was opened.
                switchAdsPersonalization();
                if (manageWasPressed[0]) {
                    createAds();
                }
                // Release the web view
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.destroy();
            }
        });

        // Not cancelable, so only the OK button closes the dialog and runs the dismiss listener.
        mModelessDialog.setCancelable(false);
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }

    /**
     * Sends an app error to the developer
     */
    public static void sendErrorReport(BaseActivity activity, String subject) {
        // If the package lookup fails, an empty version name and build 0 go into the subject.
        String packageVersionName = "";
        int build = 0;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            packageVersionName = pInfo.versionName;
            build = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Builds a mailto URI from the formatted subject template, the subject argument as body
        // and the recipient read from resources.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("mailto:"
                + new StringBuilder("")
                .append("?subject=")
                .append(String.format(activity.getString(R.string.sendErrorTitle),
                        activity.getString(R.string.app_name), packageVersionName, build,
                        LocaleManager.getSystemCountry(activity),
                        Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL))
                .append("&body=").append(subject)
                .append("&to=").append(activity.getString(R.string.sendErrorEmail)).toString()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            activity.toastTop(R.string.emailClientNotInstalledTxt, TOAST_TYPE_ERROR);
        }
    }

    /**
     * Displays modeless dialog showing the licence infos
     */
    public void showLicenceInfo() {

        final AlertDialog.Builder aDialog = Utilities.createThemedAlertDialog(mContext);
        final LayoutInflater helpDialogInflater = getLayoutInflater();
        final View alertDialogLayout = helpDialogInflater.inflate(R.layout.licence_info_dlg, null);
        aDialog.setView(alertDialogLayout);
        final TextView text = (TextView) alertDialogLayout.findViewById(R.id.licence_txt1);
        ArrayList<String> notes = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.licences)));
        // Each note ends with a newline and notes are separated by a blank line. For example,
        // notes A and B give a leading newline, A, a blank line, B and a final newline.
        String textString = "\n";
        for (int i = 0; i < notes.size(); i++) {
            textString+=notes.get(i)+"\n";
            if (i< notes.size()-1) textString+="\n";
        }
        notes.clear();
        text.setText(String.format(Locale.ENGLISH, "%s", textString));

        aDialog.setPositiveButton(this.getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mModelessDialog = aDialog.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                mModelessDialog = null;
                setMuteButton();
                resumeBannerAd();
            }
        });

        mModelessDialog.setCancelable(false);
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }

    /**
     * Displays menu dialog
     */
    public void showMenuDialog() {
        // Reset for each menu. Items that open another dialog clear it, so dismissing the menu
        // does not resume the banner.
        mRestoreBanner = true;
        final AlertDialog.Builder aDialog = Utilities.createThemedAlertDialog(mContext);
        final ListMenu menu = new ListMenu(this);
        MenuListAdapter adapter = new MenuListAdapter(this, R.layout.menu_list_item, menu);
        // The remove ads item is dropped when onCreate decided to hide the purchase option.
        if (mHidePurchaseOption)
            menu.removeItem(R.drawable.menu_buttons_removeads);

        // -1 means no item starts checked. A tap acts on the item's image id and then closes the
        // menu.
        aDialog.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Items are told apart by their image resource rather than their position, which
                // stays correct after removeItem shifts positions.
                int imageId = menu.menuListArray.get(which).listItemImage;
                switch (imageId) {
                    case R.drawable.button_menu_battery_opt:
                        // The battery optimisation request exists from API 23; on older versions
                        // the item does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                toastTop(R.string.otherIntentException, TOAST_TYPE_ERROR);
                            }
                        }
                        break;
                    case R.drawable.menu_buttons_hand:
                        // Marks the app as rated before opening its store page.
                        Utilities.storeRated(mContext);
                        startMarketPage(ImagesActivity.this, getPackageName());
                        break;
                    case R.drawable.button_menu_notifi_permission:
                        mRestoreBanner = false;
                        requestPostNotificationPermission();
                        break;
                    case R.drawable.menu_buttons_removeads:
                        startRemovingAds();
                        break;
                    case R.drawable.menu_buttons_share:
                        shareApp();
                        break;
                    case R.drawable.menu_buttons_more:
                        showOtherAppDialog();
                        break;
                    case R.drawable.menu_buttons_termofuse:
                        mRestoreBanner = false;
                        showTermsOfUse();
                        break;
                    case R.drawable.menu_buttons_licence:
                        mRestoreBanner = false;
                        showLicenceInfo();
                        break;
                    case R.drawable.menu_buttons_message:
                        sendErrorReport(ImagesActivity.this, "");
                        break;
                }

                dialog.dismiss();
            }
        });
        mModelessDialog = aDialog.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                if (mRestoreBanner) resumeBannerAd();
            }
        });

        pauseBannerAd();
        mModelessDialog.show();
    }

    /**
     * Displays menu dialog for quit
     */
    public void showQuitDialog() {
        mRestoreBanner = true;
        final Dialog quitDialog = new Dialog(this, R.style.baseDialogTheme);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.quit_dlg, null);
        quitDialog.setContentView(view);

        Utilities.ReviewHolder reviewData = Utilities.getAppReviewData(mContext);
        // The rate prompt is hidden when the app is already rated or the run count is below
        // RATE_TRIGGER. For example, a runCnt of 1 is below 2, so the text and image go and the
        // remaining text gets extra padding.
        if (reviewData.rated || reviewData.runCnt < RATE_TRIGGER) {
            quitDialog.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
            quitDialog.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
            TextView tv2 = (TextView) quitDialog.findViewById(R.id.quit_dlg_text2);
            tv2.setPadding(20, 20, 20, 20);
        }
        Button button = (Button) quitDialog.findViewById(R.id.quitDlgButtonYes);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Quitting skips resuming the banner.
                mRestoreBanner = false;
                quitDialog.dismiss();
                finish();
            }
        });

        button = (Button) quitDialog.findViewById(R.id.quitDlgButtonNo);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quitDialog.cancel();
            }
        });

        button = (Button) quitDialog.findViewById(R.id.quitDlgButtonRate);
        // Uses the same test: when the rate prompt is hidden, the third button offers other apps
        // instead of rating.
        if (reviewData.rated || reviewData.runCnt < RATE_TRIGGER) {
            button.setText(R.string.otherAppsTitle);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showOtherAppDialog();
                }
            });
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(ImagesActivity.this, getPackageName());
                }
            });
            ImageView rateImage = (ImageView) quitDialog.findViewById(R.id.quit_dlg_image);
            rateImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(ImagesActivity.this, getPackageName());
                }
            });
        }

        ImageView imageButton = (ImageView) quitDialog.findViewById(R.id.icon);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOtherAppDialog();
            }
        });

        mModelessDialog = quitDialog;
        // Touches outside do not close it; the buttons and back still do.
        mModelessDialog.setCanceledOnTouchOutside(false);
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                mModelessDialog = null;
                if (mRestoreBanner) resumeBannerAd();
            }
        });

        pauseBannerAd();
        // A failure to show the dialog is logged rather than thrown.
        try {
            mModelessDialog.show();
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

}
