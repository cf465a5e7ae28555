// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: the media slot of a native ad view.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout
{
    public MediaView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
