// Replacement for the view tag of com.medio.myutilities, which is not served here.
package com.medio.myutilities;

import android.widget.ProgressBar;

public class ImageHolder
{
    public ProgressBar progress;
    public int position;
}
