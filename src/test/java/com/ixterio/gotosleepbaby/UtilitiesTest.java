/*
 * Checks the preference helpers in Utilities under Robolectric: the per-permission "don't show
 * again" flag, the never-ask-again check that compares a stored rationale state with the current
 * one, the review data with its run counter and rated flag, and the banner width chosen for a
 * given screen width.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixterio.gotosleepbaby.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionRequestIsShownUntilRefused()
    {
        assertTrue(Utilities.needToShowPermissionRequest(app, PERMISSION));
        Utilities.setDontShowPermissionRequest(app, PERMISSION);
        assertFalse(Utilities.needToShowPermissionRequest(app, PERMISSION));
        // The refusal is kept per permission name, so refusing POST_NOTIFICATIONS leaves CAMERA
        // still asking.
        assertTrue(Utilities.needToShowPermissionRequest(app, Manifest.permission.CAMERA));
    }

    @Test
    public void neverAskAgainWhenStoredAndCurrentRationaleDiffer()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Trace: the stored and current rationale states both start false, so false; the current
        // state turns true and now differs, so true; storing the status copies true, so false; the
        // current state goes back to false and differs again, so true.
        assertFalse(Utilities.neverAskAgainSelected(activity, PERMISSION));
        // Robolectric answers Activity.shouldShowRequestPermissionRationale from this package
        // manager shadow.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        assertTrue(Utilities.neverAskAgainSelected(activity, PERMISSION));
        Utilities.setShouldShowStatus(app, PERMISSION);
        assertFalse(Utilities.neverAskAgainSelected(activity, PERMISSION));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, false);
        assertTrue(Utilities.neverAskAgainSelected(activity, PERMISSION));
    }

    @Test
    public void reviewDataDefaultsAndStoredValues()
    {
        // With nothing stored yet, the run count reads 1 and rated reads false.
        Utilities.ReviewHolder data = Utilities.getAppReviewData(app);
        assertEquals(1, data.runCnt);
        assertFalse(data.rated);
        Utilities.storeAppVersionCodeAndRunCounter(app);
        Utilities.storeAppVersionCodeAndRunCounter(app);
        Utilities.storeRated(app);
        data = Utilities.getAppReviewData(app);
        assertEquals(2, data.runCnt);
        assertTrue(data.rated);
        assertEquals(49, Utilities.getStoredAppVersionCode(app));
    }

    @Test
    public void fittedBannerIsTheWidestThatFits()
    {
        // The pick is the widest of 728, 468 and 320 that is not above the screen width in dp: 728
        // fits 728 exactly, 727 drops to 468, 468 fits 468, and 467 drops to 320.
        assertEquals(728, fittedBannerWidth("w728dp-mdpi"));
        assertEquals(468, fittedBannerWidth("w727dp-mdpi"));
        assertEquals(468, fittedBannerWidth("w468dp-mdpi"));
        assertEquals(320, fittedBannerWidth("w467dp-mdpi"));
    }

    /**
     * Builds and sets up a fresh activity at the given screen qualifiers, applies fitBannerAds to
     * a new AdView, loads an ad, and returns the layout width of the AdView's first child; at mdpi
     * one px equals one dp, so the width can be compared with dp sizes.
     */
    private static int fittedBannerWidth(String qualifiers)
    {
        // This has to run before the activity is built, because the activity takes its
        // configuration from the qualifiers in force when it is created.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity);
        Utilities.fitBannerAds(activity, adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView.getChildAt(0).getLayoutParams().width;
    }
}
