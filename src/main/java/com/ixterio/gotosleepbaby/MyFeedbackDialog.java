/*
 * Shows a feedback dialog that pauses the activity's banner ad while open and resumes it on
 * dismiss. The constructor calls show, so onCreate runs then. The send button becomes enabled on
 * the first text change. Pressing it marks the app as rated, passes the typed text to
 * ImagesActivity.sendErrorReport and closes the dialog.
 */
package com.ixterio.gotosleepbaby;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.ixterio.gotosleepbaby.util.Utilities;

public class MyFeedbackDialog extends Dialog
{
    BaseActivity activity;
    public MyFeedbackDialog(@NonNull BaseActivity activity)
    {
        super(activity , R.style.baseDialogTheme);

        this.activity = activity;
        activity.pauseBannerAd();

        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();

        // Every dismissal, including the one after sending, resumes the ad paused in the
        // constructor.
        activity.resumeBannerAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(activity.getLayoutInflater().inflate(R.layout.my_feedback_dlg, null));

        EditText et = findViewById(R.id.feedback_dlg_review);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE); // Pressing done key will remove editText view focus
        // Keeps the field on a single-line text keyboard so the Done action closes input instead
        // of inserting new lines.
        et.setRawInputType(InputType.TYPE_CLASS_TEXT);

        et.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit enables the button, even one that leaves the text empty.
                findViewById(R.id.feedbackDlgButton).setEnabled(true);
            }
        });

        findViewById(R.id.feedbackDlgButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utilities.storeRated(activity);
                String mailText = String.valueOf((( EditText) findViewById(R.id.feedback_dlg_review)).getText());
                ImagesActivity.sendErrorReport(activity, mailText);
                dismiss();
            }
        });
    }
}
