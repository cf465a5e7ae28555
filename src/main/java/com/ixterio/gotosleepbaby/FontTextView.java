/*
 * Text view whose every instance uses the OpenSans-Light font from assets, loaded once and shared
 * through a static field.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

	public FontTextView(Context context) {
		this(context, null);
	}

	private static Typeface sharedTypeface;

	public FontTextView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		// The asset is read only for the first instance created in the process; later instances
		// reuse the cached Typeface.
		if (sharedTypeface == null) 
		{
			sharedTypeface = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-Light.ttf");
		} 
		setTypeface(sharedTypeface);
	}
}
