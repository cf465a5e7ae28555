/*
 * Robolectric tests of the quit, rating and feedback dialogs, each on an ImagesActivity launched
 * with notification permission granted. A started activity is checked by the data string of the
 * next started intent after the main looper is idled. Run counts and the rated flag are written
 * directly into the GTSBpreferences file.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixterio.gotosleepbaby.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    private ImagesActivity activity;

    private ImagesActivity launch()
    {
        return activity = AppTestSupport.launchGranted();
    }

    /**
     * Sends BACK to the activity and expects the latest dialog, the quit dialog, to be showing.
     */
    private Dialog quitDialog()
    {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String started()
    {
        AppTestSupport.idle();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void quitDialogQuitsStaysRatesOrShowsOtherApps()
    {
        // On the first launch the quit dialog hides its extra text, and its third button offers
        // other apps instead of rating.
        launch();
        String store = activity.getString(R.string.playAppStore) + activity.getPackageName();
        MenuTest.addResolver(store);
        MenuTest.addResolver(activity.getString(R.string.otherAppStore));
        Dialog quit = quitDialog();
        assertEquals(View.GONE, quit.findViewById(R.id.quit_dlg_text1).getVisibility());
        Button third = quit.findViewById(R.id.quitDlgButtonRate);
        assertEquals(activity.getString(R.string.otherAppsTitle), third.getText().toString());
        third.performClick();
        assertEquals(activity.getString(R.string.otherAppStore), started());
        quit.findViewById(R.id.quitDlgButtonNo).performClick();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());

        // A second launch in the same test shows the text and turns the third button into a rating
        // link. After rating, the flag is stored and the button goes back to other apps.
        launch();
        quit = quitDialog();
        assertEquals(View.VISIBLE, quit.findViewById(R.id.quit_dlg_text1).getVisibility());
        quit.findViewById(R.id.quitDlgButtonRate).performClick();
        assertEquals(store, started());
        assertTrue(Utilities.getAppReviewData(activity).rated);
        quit.findViewById(R.id.quitDlgButtonNo).performClick();
        quit = quitDialog();
        assertEquals(activity.getString(R.string.otherAppsTitle), ((Button) quit.findViewById(R.id.quitDlgButtonRate)).getText().toString());
        // Only the Yes button finishes the activity; No just closes the dialog.
        quit.findViewById(R.id.quitDlgButtonYes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingDialogOnlyAtRuns2_7_17_32InPortraitWhenNotRated()
    {
        // Landscape never shows the rating dialog, even at a matching run count.
        RuntimeEnvironment.setQualifiers("land");
        launch();
        SharedPreferences prefs = prefs();
        prefs.edit().putInt("runCnt", 2).commit();
        assertFalse(MyRatingDialog.showRatingDialogIfNeeded(activity, true));
        RuntimeEnvironment.setQualifiers("port");
        launch();
        // A stored rated flag stops the dialog as well.
        prefs.edit().putInt("runCnt", 2).putBoolean("rated", true).commit();
        assertFalse(MyRatingDialog.showRatingDialogIfNeeded(activity, true));
        prefs.edit().putBoolean("rated", false).commit();
        List<Integer> shown = new ArrayList<>();
        // Runs 1 to 40 show where the dialog appears: at 2, then after gaps of 5, 10 and 15 at 7,
        // 17 and 32. Each shown dialog is dismissed so that the next check starts fresh.
        for (int run = 1; run <= 40; run++)
        {
            prefs.edit().putInt("runCnt", run).commit();
            if (MyRatingDialog.showRatingDialogIfNeeded(activity, true))
            {
                shown.add(run);
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        assertEquals(Arrays.asList(2, 7, 17, 32), shown);
    }

    @Test
    public void ratingStarsLeadToStoreOrFeedbackMail()
    {
        // After two launches, playing the first gallery row and then pressing pause opens the
        // rating dialog.
        launch();
        launch();
        ListView list = activity.findViewById(R.id.gallery_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_play).performClick();
        AppTestSupport.idle();
        activity.findViewById(R.id.button_bar_pause).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof MyRatingDialog);
        View star3 = rating.findViewById(R.id.rate_dlg_image3);
        assertFalse(star3.hasOnClickListeners());
        // Stars get click listeners only after one second of main-looper time, so taps right after
        // the dialog opens do nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(star3.hasOnClickListeners());
        // Three stars lead to the feedback dialog. Its send button stays disabled until review
        // text is typed, and sending starts a mail intent that carries the text as its body.
        star3.performClick();
        rating.findViewById(R.id.rateDlgButton).performClick();
        AppTestSupport.idle();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback instanceof MyFeedbackDialog);
        View send = feedback.findViewById(R.id.feedbackDlgButton);
        assertFalse(send.isEnabled());
        ((EditText) feedback.findViewById(R.id.feedback_dlg_review)).setText("too loud");
        assertTrue(send.isEnabled());
        send.performClick();
        String mail = started();
        assertTrue(mail, mail.contains("&body=too loud&to="));

        String store = activity.getString(R.string.playAppStore) + activity.getPackageName();
        MenuTest.addResolver(store);
        // With rated cleared, a fresh dialog with five stars opens the store link and sets the
        // rated flag.
        prefs().edit().putBoolean("rated", false).commit();
        rating = new MyRatingDialog(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rating.findViewById(R.id.rate_dlg_image5).performClick();
        rating.findViewById(R.id.rateDlgButton).performClick();
        assertEquals(store, started());
        assertTrue(Utilities.getAppReviewData(activity).rated);
    }

    /**
     * The same preferences file that BaseViewController uses.
     */
    private SharedPreferences prefs()
    {
        return activity.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
    }
}
