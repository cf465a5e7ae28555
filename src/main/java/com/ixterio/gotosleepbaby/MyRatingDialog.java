/*
 * Shows a five-star app rating prompt at spaced-out moments and sends the user to the store page
 * or to a feedback dialog. showRatingDialogIfNeeded checks the stored review data and run
 * counters, records the new counters, and then constructs the dialog, which shows itself. The
 * constructor locks the activity to portrait unless told to keep its orientation and pauses the
 * banner ad; dismiss undoes both. onCreate pops the stars in one after another and only makes them
 * clickable once that animation ends. Star clicks fill the stars up to the clicked one, and the
 * button then acts on how many stars are filled.
 */
package com.ixterio.gotosleepbaby;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixterio.gotosleepbaby.util.Utilities;

import java.util.Arrays;
import java.util.List;

public class MyRatingDialog extends Dialog
{
    /**
     * The order of these ids defines the rating index 0 to 4 used by getRatingIndex, showRating
     * and the star click listener.
     */
    private static final List<Integer> starIds = Arrays.asList(R.id.rate_dlg_image1, R.id.rate_dlg_image2, R.id.rate_dlg_image3, R.id.rate_dlg_image4, R.id.rate_dlg_image5);
    private boolean keepOrientation = false;                    // by default, set screen orientation to portrait when dialog is shown

    BaseActivity activity;

    /**
     * Indexed by rating index, so the first three ratings share one title.
     */
    private static final List<Integer> titleIds = Arrays.asList(
            R.string.app_rating_dialog_rate_text_title1,
            R.string.app_rating_dialog_rate_text_title1,
            R.string.app_rating_dialog_rate_text_title1,
            R.string.app_rating_dialog_rate_text_title4,
            R.string.app_rating_dialog_rate_text_title5
    );

    /**
     * Indexed by rating index: ratings 0 to 2 show message1 and ratings 3 and 4 show message5.
     */
    private static final List<Integer> messageIds = Arrays.asList(
            R.string.app_rating_dialog_rate_message1,
            R.string.app_rating_dialog_rate_message1,
            R.string.app_rating_dialog_rate_message1,
            R.string.app_rating_dialog_rate_message5,
            R.string.app_rating_dialog_rate_message5
    );

    private static final List<Integer> emojiIds = Arrays.asList(R.drawable.rate_emoji_1, R.drawable.rate_emoji_2, R.drawable.rate_emoji_3, R.drawable.rate_emoji_4, R.drawable.rate_emoji_5);

    /**
     * Each entry is how many app runs must pass since the previous showing; with four entries the
     * dialog appears at most four times. Example: first at runCnt 2 (0+2); if shown then, next at
     * 7 (2+5), then 17, then 32.
     */
    private static final List<Integer> runThresholds = Arrays.asList(2, 5, 10, 15);

    /**
     * Set when the button opens the feedback dialog, so dismiss leaves the banner ad paused.
     */
    private boolean feedbackShown = false;

    /**
     * Calls show() itself, so constructing the object is enough to display it and run onCreate.
     */
    public MyRatingDialog(@NonNull BaseActivity act, boolean keepOrientationP)
    {
        super(act, R.style.baseDialogTheme);

        activity = act;

        keepOrientation = keepOrientationP;

        // The portrait lock is released in dismiss under the same flag.
        if(!keepOrientation)
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activity.pauseBannerAd();

        setCanceledOnTouchOutside(true);

        show();
    }

    /**
     * Returns true only when a dialog was created on this call.
     */
    public static boolean showRatingDialogIfNeeded(@NonNull BaseActivity act, boolean keepOrientationP)
    {
        boolean retVal = false;
        Utilities.ReviewHolder rh = Utilities.getAppReviewData(act);

        if(!rh.rated)
        {
            SharedPreferences prefs = act.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);

            int ratingDlgRunCnt = prefs.getInt("ratingDlgRunCnt", 0);

            // Once the counter reaches the number of thresholds, the dialog is never offered
            // again.
            if(ratingDlgRunCnt < runThresholds.size() )
            {
                // In landscape nothing is stored, so the same check simply repeats on a later
                // call.
                if(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    int ratingDlgAppRunCnt = prefs.getInt("ratingDlgAppRunCnt", 0);

                    int thresh = runThresholds.get(ratingDlgRunCnt);
                    if( rh.runCnt >= ratingDlgAppRunCnt + thresh)
                    {
                        // Counters are saved before the dialog appears, so a showing counts even
                        // if the user closes it without choosing.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("ratingDlgRunCnt", ratingDlgRunCnt+1);
                        editor.putInt("ratingDlgAppRunCnt", rh.runCnt);
                        editor.apply();

                        new MyRatingDialog(act, keepOrientationP);
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }

    @Override
    public void dismiss()
    {
        // Runs for every way of closing: the button, a touch outside, or back.
        super.dismiss();

        if(!keepOrientation)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if(!feedbackShown)
            activity.resumeBannerAd();
    }

    /**
     * Counts selected stars from the first until one is unselected. Because showRating selects a
     * prefix, clicking the third star (index 2) gives 3, and all five selected gives 5, one past
     * the last index.
     */
    private int getRatingIndex()
    {
        int i=0;
        for(; i< starIds.size(); i++)
        {
            if(!findViewById(starIds.get(i)).isSelected())
                break;
        }
        return i;
    }

    /**
     * Expects ratingIndex from 0 to 4; selects stars 0 through ratingIndex and picks the title,
     * message and emoji at the same index.
     */
    private void showRating(int ratingIndex)
    {
        for(int i=0; i< starIds.size(); i++)
        {
            View rateImage = findViewById(starIds.get(i));
            rateImage.setSelected(i<=ratingIndex);
        }

        TextView textTitle = findViewById(R.id.rate_dlg_text_title);
        textTitle.setText(titleIds.get(ratingIndex));

        TextView textMsg = findViewById(R.id.rate_dlg_message);
        textMsg.setText(messageIds.get(ratingIndex));

        ImageView emojiIcon = findViewById(R.id.rateDlgEmojiIcon);
        Drawable d = activity.getResources().getDrawable(emojiIds.get(ratingIndex));
        emojiIcon.setImageDrawable(d);

        Button b = findViewById(R.id.rateDlgButton);
        // Only the fifth star gets the rate text; any lower rating offers feedback instead.
        if(ratingIndex == starIds.size()-1)
            b.setText(R.string.app_rating_dialog_rate_text);
        else
            b.setText(R.string.app_rating_dialog_submit_feedback_text);
    }

    /**
     * Maps the clicked view back to its index by id; attached to the stars only after the intro
     * animation ends.
     */
    View.OnClickListener starClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            for(int i=0; i< starIds.size(); i++)
            {
                if((v.getId() == starIds.get(i)))
                {
                    showRating(i);
                    break;
                }
            }
            // Any star click enables the button, whatever rating was chosen.
            findViewById(R.id.rateDlgButton).setEnabled(true);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View v = activity.getLayoutInflater().inflate(R.layout.my_rating_dlg, null);
        setContentView(v);

        // Stars start selected and at zero scale, so they are invisible until the animation grows
        // each one to full size.
        for(int i=0; i< starIds.size(); i++)
        {
            findViewById(starIds.get(i)).setSelected(true);
            findViewById(starIds.get(i)).setScaleX(0);          // this, will make stars invisible
            findViewById(starIds.get(i)).setScaleY(0);
        }

        Button b = findViewById(R.id.rateDlgButton);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int rating = getRatingIndex();

                // A value of 5 means all stars are filled: the app is marked as rated and the
                // store page opens.
                if( rating > (starIds.size()-1))
                {
                    Utilities.storeRated(activity);
                    ImagesActivity.startMarketPage(activity, activity.getPackageName());
                }
                else
                {
                    feedbackShown = true;
                    new MyFeedbackDialog(activity);
                }

                dismiss();
            }
        });

        AnimatorSet set = new AnimatorSet();

        // Each star takes 150 ms and they play one after another, so the whole intro lasts 750 ms.
        int duration = 150;
        ObjectAnimator o1 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.rate_dlg_image1), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        // The overshoot interpolator briefly scales each star past 1 before it settles, giving the
        // pop.
        o1.setInterpolator(new OvershootInterpolator());
        o1.setDuration(duration);

        ObjectAnimator o2 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.rate_dlg_image2), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        o2.setInterpolator(new OvershootInterpolator());
        o2.setDuration(duration);

        ObjectAnimator o3 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.rate_dlg_image3), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        o3.setInterpolator(new OvershootInterpolator());
        o3.setDuration(duration);

        ObjectAnimator o4 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.rate_dlg_image4), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        o4.setInterpolator(new OvershootInterpolator());
        o4.setDuration(duration);

        ObjectAnimator o5 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.rate_dlg_image5), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        o5.setInterpolator(new OvershootInterpolator());
        o5.setDuration(duration);

        // When the last star finishes, the extra text appears, stars become clickable and all are
        // cleared, so the user starts from zero stars.
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                findViewById(R.id.rate_dlg_text2).setVisibility(View.VISIBLE);

                for(int i=0; i< starIds.size(); i++)
                {
                    findViewById(starIds.get(i)).setOnClickListener(starClickListener);
                    findViewById(starIds.get(i)).setSelected(false);
                }
            }
        });

        set.playSequentially(o1,o2,o3,o4,o5);
        set.start();
    }
}
