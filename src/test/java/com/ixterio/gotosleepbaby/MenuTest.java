/*
 * Robolectric tests that drive the main screen's menu button and check what each menu row does.
 * Each test opens the menu dialog, finds a row by its image resource, clicks it, and then checks
 * the activity it starts, the toast it shows or the dialog it opens. addResolver makes an
 * ACTION_VIEW address resolvable, so a row's start either finds a handler or falls back to the
 * app's error toast. The helpers idle the main looper before reading the latest dialog, so work
 * posted by a click has already run. The activity field must be set before rows or pick is called.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.ixterio.gotosleepbaby.billing.BillingManager;
import com.ixterio.gotosleepbaby.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity under test. rows and pick read it, so each test assigns it first, either
     * through launchGranted or directly.
     */
    private ImagesActivity activity;

    /**
     * Registers a handler in another package for an ACTION_VIEW intent with exactly this URI.
     * Until a test calls this, the tests expect the matching menu row to start nothing and show a
     * toast instead.
     */
    static void addResolver(String uri)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other";
        info.activityInfo.name = "other.Viewer";
        // The entry is matched against the whole intent, so the app's action and data string must
        // equal these for the row to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /**
     * Idles first, so a dialog shown by posted work is the one returned. The cast throws if the
     * latest dialog is not an AlertDialog.
     */
    static AlertDialog dialog()
    {
        AppTestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the menu and returns each row's listItemImage in adapter order. Images serve as row
     * identity because the set of rows changes with permission, battery and purchase state.
     */
    private List<Integer> rows()
    {
        AppTestSupport.idle();
        activity.findViewById(R.id.button_menu).performClick();
        ListView list = dialog().getListView();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((ListMenu.menuItem) list.getAdapter().getItem(i)).listItemImage);
        return rows;
    }

    /**
     * indexOf gives -1 when the image is not in the menu, so callers pick only rows they expect to
     * be shown.
     */
    private Intent pick(int image)
    {
        int pos = rows().indexOf(image);
        ListView list = dialog().getListView();
        // The click passes the row's view, with position and id both equal to pos, through the
        // list's item-click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        AppTestSupport.idle();
        // getNextStartedActivity removes the intent it returns, so each pick sees only what its
        // own click started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ImagesActivity launchGranted()
    {
        return activity = AppTestSupport.launchGranted();
    }

    @Test
    public void menuRowsOpenStorePagesMailAndShare()
    {
        launchGranted();
        // With no resolver registered yet, the "more" row starts nothing and the
        // otherIntentException toast is expected.
        assertNull(pick(R.drawable.menu_buttons_more));
        assertEquals(activity.getString(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        addResolver(activity.getString(R.string.otherAppUri));
        assertEquals(activity.getString(R.string.otherAppUri), pick(R.drawable.menu_buttons_more).getDataString());
        // Once the store URI also resolves, the same row is expected to open the store address
        // instead of the app URI.
        addResolver(activity.getString(R.string.otherAppStore));
        assertEquals(activity.getString(R.string.otherAppStore), pick(R.drawable.menu_buttons_more).getDataString());

        // The rate page address is the playAppStore prefix followed by the package name.
        String store = activity.getString(R.string.playAppStore) + activity.getPackageName();
        addResolver(store);
        assertEquals(store, pick(R.drawable.menu_buttons_hand).getDataString());
        // Opening the rate page is expected to mark the app as rated in its stored review data.
        assertTrue(Utilities.getAppReviewData(activity).rated);

        // Share wraps an ACTION_SEND intent in a chooser, and its text must end with the play link
        // for this package.
        Intent share = pick(R.drawable.menu_buttons_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.playAppUri) + activity.getPackageName()));

        // The mail address must start with the app name plus a space in the subject, and end with
        // an empty body and the sendErrorEmail recipient.
        String mail = pick(R.drawable.menu_buttons_message).getDataString();
        assertTrue(mail, mail.startsWith("mailto:?subject=" + activity.getString(R.string.app_name) + " "));
        assertTrue(mail, mail.endsWith("&body=&to=" + activity.getString(R.string.sendErrorEmail)));
        // From here an unresolvable start fails, so with no mail client registered the row starts
        // nothing and shows emailClientNotInstalledTxt.
        shadowOf(app).checkActivities(true);
        assertNull(pick(R.drawable.menu_buttons_message));
        assertEquals(activity.getString(R.string.emailClientNotInstalledTxt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licencesAndTermsOfUseDialogs()
    {
        launchGranted();
        pick(R.drawable.menu_buttons_licence);
        // Every entry of the licences array must appear as its own line, with a newline on each
        // side.
        String text = ((TextView) dialog().findViewById(R.id.licence_txt1)).getText().toString();
        for (String licence : activity.getResources().getStringArray(R.array.licences))
            assertTrue(text.contains("\n" + licence + "\n"));

        // Pass 0 opens the terms dialog from the menu and pass 1 through
        // showTermsOfUseDialog(activity, false). The same activity and stored settings carry over
        // from one pass to the next.
        for (int i = 0; i < 2; i++)
        {
            if (i == 0)
                pick(R.drawable.menu_buttons_termofuse);
            else
                Utilities.showTermsOfUseDialog(activity, false);
            AlertDialog terms = dialog();
            // Both routes load the same bundled page, with query s=1.
            assertEquals("file:///android_res/raw/terms_of_use.html?s=1",
                    shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
            // The manage options block is shown only on the menu route.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, terms.findViewById(R.id.manage_options).getVisibility());
            terms.findViewById(R.id.personalized_ads_switch).performClick();
            // The status is expected true after the first click and false after the second, so
            // each click flips the stored setting.
            assertEquals(i == 0, BaseActivity.getNonPersonalizationAdsStatus(activity));
            terms.findViewById(R.id.clear_analytics_data).performClick();
            assertEquals(activity.getString(R.string.dataRemoved), ShadowToast.getTextOfLatestToast());
            // The banner is captured before closing, to show that pressing OK replaces the first
            // child of the lower ad box with a new view.
            View banner = ((ViewGroup) activity.findViewById(R.id.adViewLowerBox)).getChildAt(0);
            assertNotNull(banner);
            terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertNotSame(banner, ((ViewGroup) activity.findViewById(R.id.adViewLowerBox)).getChildAt(0));
        }
    }

    @Test
    public void permissionAndBatteryRowsOnlyWhileNeeded()
    {
        // A plain launch shows a prompt, which is declined with its negative button so the
        // notification and battery rows stay in the menu.
        activity = AppTestSupport.launch().get();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The notification row starts no activity. It opens a dialog with
        // postNotificationPermissionInfo as its message.
        assertNull(pick(R.drawable.button_menu_notifi_permission));
        assertEquals(activity.getString(R.string.postNotificationPermissionInfo),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The battery row asks to ignore battery optimizations for this package, addressed as
        // "package:" plus the package name.
        Intent battery = pick(R.drawable.button_menu_battery_opt);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + activity.getPackageName(), battery.getDataString());

        // Once the permission is granted and optimizations are ignored, both rows must disappear
        // while the licence row stays.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        List<Integer> rows = rows();
        assertFalse(rows.contains(R.drawable.button_menu_notifi_permission));
        assertFalse(rows.contains(R.drawable.button_menu_battery_opt));
        assertTrue(rows.contains(R.drawable.menu_buttons_licence));
    }

    @Test
    public void removeAdsOnlyAfterRecordedPurchase()
    {
        RuntimeEnvironment.setQualifiers("en-rUS");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ImagesActivity> controller = AppTestSupport.launch();
        activity = controller.get();
        View ads = activity.findViewById(R.id.adViewLowerBox);
        // Before any purchase, picking the row leaves the ad box visible and the row still in the
        // menu.
        pick(R.drawable.menu_buttons_removeads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(rows().contains(R.drawable.menu_buttons_removeads));

        // Records a purchase of the billing item. The activity is paused and resumed before the
        // test expects the ad box to be gone and the row hidden.
        BillingClient.recordPurchaseForTest(activity, BillingManager.getItemName());
        controller.pause().resume();
        AppTestSupport.idle();
        assertEquals(View.GONE, ads.getVisibility());
        assertFalse(rows().contains(R.drawable.menu_buttons_removeads));
        // A fresh launch must also omit the row, so the purchase outlives the activity.
        launchGranted();
        assertFalse(rows().contains(R.drawable.menu_buttons_removeads));
    }
}
