/*
 * Robolectric tests of ImagesActivity's start-up. They cover the gallery's contents and run
 * counter, and each branch of the notification permission prompt, each of which is expected to end
 * with ads loaded. They also cover ad loading that waits for a network, native ads placed at
 * stored positions, and interstitials that hold back an activity start until they are dismissed.
 * adsCreated is the common check: exactly one AdView in the lower box plus a loaded interstitial.
 * prefs reads the app's preferences file directly to check stored counters and positions.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupAndAdsTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("GTSBpreferences", 0);

    /**
     * Both parts are required, so a banner without an interstitial, or the reverse, counts as no
     * ads.
     */
    private static boolean adsCreated(ImagesActivity a)
    {
        RelativeLayout box = a.findViewById(R.id.adViewLowerBox);
        return box.getChildCount() == 1 && box.getChildAt(0) instanceof AdView && a.mInterstitial != null;
    }

    /**
     * Reads the latest dialog without idling first and fails unless it is showing.
     */
    private static AlertDialog permissionDialog()
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertInfoToastAndAdsAfter(ImagesActivity a)
    {
        assertEquals(a.getString(R.string.permissionPostNotGranted), ShadowToast.getTextOfLatestToast());
        assertTrue(adsCreated(a));
    }

    @Test
    public void launchListsShownSoundsWithPicturesAndCountsRuns()
    {
        ActivityController<ImagesActivity> controller = AppTestSupport.launch();
        ImagesActivity a = controller.get();
        Resources res = a.getResources();
        String[] names = res.getStringArray(R.array.sounds);
        String[] files = res.getStringArray(R.array.sound_files);
        int[] flags = res.getIntArray(R.array.all_sounds);
        List<String> expected = new ArrayList<>();
        // A sound is expected only when its flag is nonzero and its name is not "--". Its drawable
        // is looked up from the file name, and the expected order matches the list's order.
        for (int i = 0; i < names.length; i++)
            if (flags[i] != 0 && !names[i].equals("--"))
                expected.add(names[i] + " " + res.getIdentifier(files[i], "drawable", a.getPackageName()) + " " + i);
        ListView list = a.findViewById(R.id.gallery_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            ItemData row = (ItemData) list.getAdapter().getItem(i);
            assertTrue(row.itemResId != 0);
            shown.add(row.itemText + " " + row.itemResId + " " + row.sndPosition);
        }
        assertEquals(expected, shown);
        // The first launch stores runCnt 1. Destroying the activity and launching again gives 2.
        assertEquals(1, prefs.getInt("runCnt", 0));
        controller.pause().stop().destroy();
        AppTestSupport.launch();
        assertEquals(2, prefs.getInt("runCnt", 0));
    }

    @Test
    public void grantedPermissionChainCreatesBannerAndInterstitial()
    {
        assertTrue(adsCreated(AppTestSupport.launchGranted()));
    }

    @Test
    public void withoutNetworkAdsLoadWhenConnectionReturns()
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network at launch, no ads are made. Restoring the network and
        // broadcasting CONNECTIVITY_ACTION must then load both.
        shadowOf(cm).setActiveNetworkInfo(null);
        ImagesActivity a = AppTestSupport.launchGranted();
        assertFalse(adsCreated(a));
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idle();
        assertTrue(adsCreated(a));
    }

    @Test
    public void permissionOkRequestsItAndDenialLoadsAds()
    {
        ImagesActivity a = AppTestSupport.launch().get();
        AlertDialog dialog = permissionDialog();
        assertFalse(adsCreated(a));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // OK requests POST_NOTIFICATIONS with request code 33. Ads wait for the answer, and a
        // denial then brings the toast and the ads.
        assertEquals(33, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertFalse(adsCreated(a));
        a.onRequestPermissionsResult(33, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle();
        assertInfoToastAndAdsAfter(a);
    }

    private ImagesActivity clickOkAfterNeverAskAgain()
    {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The rationale flag is true at launch and false when OK is pressed. With this pair the
        // app requests no permission.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        ImagesActivity a = AppTestSupport.launch().get();
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        return a;
    }

    @Test
    public void permissionOkAfterNeverAskAgainOpensAppSettings()
    {
        ImagesActivity a = clickOkAfterNeverAskAgain();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Instead, this package's app details settings are opened with request code 133. A
        // cancelled result then brings the toast and the ads.
        assertEquals(133, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:" + a.getPackageName(), started.intent.getDataString());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.idle();
        assertInfoToastAndAdsAfter(a);
    }

    @Test
    public void neverAskAgainWithoutSettingsScreenShowsError()
    {
        // With unresolvable starts failing, the settings screen cannot open, so the
        // permissionIntentException toast is expected.
        shadowOf(app).checkActivities(true);
        ImagesActivity a = clickOkAfterNeverAskAgain();
        assertEquals(a.getString(R.string.permissionIntentException), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionNotNowToastsAndLoadsAds()
    {
        ImagesActivity a = AppTestSupport.launch().get();
        // Not now requests nothing and goes straight to the toast and the ads.
        permissionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertInfoToastAndAdsAfter(a);
    }

    @Test
    public void nativeAdsGoToStoredPositions()
    {
        ImagesActivity a = AppTestSupport.launchGranted();
        // The stored positions 2, 4 and 5 match the type string "001011000": nine items, with
        // native ads (type 1) at indices 2, 4 and 5.
        assertEquals(2, prefs.getInt("nAdPos_0", 0));
        assertEquals(4, prefs.getInt("nAdPos_1", 0));
        assertEquals(5, prefs.getInt("nAdPos_2", 0));
        ListView list = a.findViewById(R.id.gallery_list);
        ListAdapter adapter = list.getAdapter();
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            types.append(((ItemData) adapter.getItem(i)).itemType);
        assertEquals("001011000", types.toString());
        View row = adapter.getView(2, null, list);
        NativeAdView adView = row.findViewById(R.id.ad_view);
        // The native ad row must register its headline view with the NativeAdView.
        assertEquals(adView.findViewById(R.id.ad_headline), adView.getHeadlineView());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is a progress dialog that is already closed once loading is done.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
    }

    @Test
    public void interstitialBeforeActivityStartsItOnDismiss()
    {
        ImagesActivity a = AppTestSupport.launchGranted();
        assertNotNull(a.mInterstitial);
        Intent intent = new Intent(a, ImagesActivity.class);
        // While an interstitial is loaded, nothing starts at once. After idling, the activity
        // starts for result with code 5 and the interstitial is used up, so the next call starts
        // directly with code 6.
        a.showInterstitialAndStartActivity(intent, 5);
        assertNull(shadowOf(a).getNextStartedActivity());
        AppTestSupport.idle();
        assertEquals(5, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNull(a.mInterstitial);
        a.showInterstitialAndStartActivity(intent, 6);
        assertEquals(6, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void noFillAnsweredAfterStopIsNotRetriedOnceDestroyed()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ImagesActivity> c = AppTestSupport.launch();
        ImagesActivity a = c.get();
        InterstitialAd.failForTest(a, true);
        // the ad fails to show and the new load it starts is answered, with no fill, after the stop
        a.showInterstitialAndStartActivity(new Intent(a, ImagesActivity.class), 5);
        c.pause().stop();
        AppTestSupport.idle();
        assertNull(a.mInterstitial);
        c.destroy();
        // Loads now succeed, so an interstitial still null after three simulated minutes shows
        // that no retry was made once the activity was destroyed.
        InterstitialAd.failForTest(a, false);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertNull(a.mInterstitial);
    }
}
