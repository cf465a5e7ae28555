package com.ixterio.gotosleepbaby;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts the image views showing it, and recycles its bitmap once it was shown
 * and no view shows it any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable
{
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap)
    {
        super(res, bitmap);
    }

    public synchronized void setIsDisplayed(boolean isDisplayed)
    {
        if (isDisplayed)
        {
            displayCount++;
            hasBeenDisplayed = true;
        }
        else
            displayCount--;

        Bitmap bitmap = getBitmap();
        if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }
}
