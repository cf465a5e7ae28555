/*
 * Lets the user pick an hour and a minute with two number pickers and hands the pair to a
 * listener. The constructors only store the initial values and title; onCreate inflates the
 * layout, applies one font to every text element and fills the pickers. The Set button reports the
 * picker values and closes the dialog.
 */
package com.ixterio.gotosleepbaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.shawnlin.numberpicker.NumberPicker;

public class MyTimePickerDialog extends Dialog
{
    private int initialHour;
    private int initialMinute;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private  OnTimeSetListener timeSetListener;

    /**
     * Cast to Activity in onCreate to get its layout inflater, so it must be an Activity.
     */
    Context context;

    /**
     * Kept here because the title view does not exist until onCreate, which applies this text.
     */
    private String titleText = "";

    public MyTimePickerDialog(@NonNull Context ctx, @NonNull final OnTimeSetListener listener, int initialHrP, int initialMinP)
    {
        super(ctx, R.style.baseDialogTheme);
        this.context = ctx;
        this.timeSetListener = listener;
        this.initialHour = initialHrP;
        this.initialMinute = initialMinP;
    }

    public MyTimePickerDialog(@NonNull Context ctx, @NonNull final OnTimeSetListener listener, int initialHrP, int initialMinP, String title)
    {
        super(ctx, R.style.baseDialogTheme);
        this.context = ctx;
        this.timeSetListener = listener;
        this.initialHour = initialHrP;
        this.initialMinute = initialMinP;
        this.titleText = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = ((Activity)context).getLayoutInflater().inflate(R.layout.timer_picker_dlg, null);
        setContentView(v);

        // The font is loaded from the app assets every time the dialog is created.
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");

        ((TextView)findViewById(R.id.hr)).setTypeface(myTypeFace);
        ((TextView)findViewById(R.id.min)).setTypeface(myTypeFace);
        final TextView titleTV = findViewById(R.id.time_picker_title);
        titleTV.setTypeface(myTypeFace);
        titleTV.setText(titleText);

        hourPicker = findViewById(R.id.number_picker_hr);
        hourPicker.setTypeface(myTypeFace);
        hourPicker.setValue(initialHour);

        minutePicker = findViewById(R.id.number_picker_min);
        minutePicker.setTypeface(myTypeFace);
        minutePicker.setValue(initialMinute);

        Button setButton = findViewById(R.id.promptDlgButtonSet);
        setButton.setTypeface(myTypeFace);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the values as shown on the pickers, not the initial ones, then
                // dismisses.
                if(timeSetListener!=null)
                    timeSetListener.onTimeSet(hourPicker.getValue(), minutePicker.getValue());
                dismiss();
            }
        });
    }

    /**
     * Works before and after creation: the view is updated if it is already there, and the stored
     * text is what onCreate uses later.
     */
    @Override
    public void setTitle(@Nullable CharSequence title)
    {
        final TextView titleTV = findViewById(R.id.time_picker_title);

        if(titleTV != null)
            titleTV.setText(title);

        titleText = (title != null) ? title.toString() : null;
    }

    /**
     * Receives the hour and minute when the user presses Set.
     */
    public interface OnTimeSetListener
    {
        public void onTimeSet(int hourOfDay, int minute);
    }

}
