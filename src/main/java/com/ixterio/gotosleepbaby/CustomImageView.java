/*
 * Shows a drawable scaled to fill the whole view, centred horizontally and pinned to the bottom
 * edge. It does this by building the image matrix in setFrame before the layout bounds are
 * applied. It also marks RecyclingBitmapDrawable instances, including those nested in a
 * LayerDrawable, as displayed when set and hidden when replaced or when the view leaves its
 * window.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView
{

    public CustomImageView(Context context)
    {
        super(context);
        // MATRIX scale type is required so the matrix built in setFrame is used as-is instead of
        // being replaced by a built-in scaling.
        setScaleType(ScaleType.MATRIX);
    }

    public CustomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Clearing the drawable routes through setImageDrawable, so the current drawable is marked
        // not displayed when the view is detached.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    // Scales the image to cover the view, centred horizontally and aligned to the bottom
    @Override
    protected boolean setFrame(int l, int t, int r, int b)
    {
        float viewWidth = r-l;
        float viewHeight = b-t;
        Drawable drawable = this.getDrawable();
        if (drawable!=null) {
            float intrinsicWidth = drawable.getIntrinsicWidth(), intrinsicHeight = drawable.getIntrinsicHeight();
            // Taking the larger ratio covers the view and crops the overflow. Example: a 1080x1920
            // view and a 1000x1000 image give max(1.08, 1.92) = 1.92, so the image is drawn at
            // 1920x1920.
            float scale = Math.max(viewWidth/intrinsicWidth, viewHeight/intrinsicHeight);
            Matrix m = this.getImageMatrix();
            m.setScale(scale, scale,0, 0);
            // With the example above, x = (1080 - 1920) / 2 = -420 centres the image. y = 1920 -
            // 1920 = 0 lines up the bottom edges; a taller image would get a negative y and be
            // cropped at the top.
            m.postTranslate((viewWidth-intrinsicWidth*scale)/2, (viewHeight-intrinsicHeight*scale));
            this.setImageMatrix(m);
        }
        // The matrix uses the new l, t, r, b because the view's own size is only updated by this
        // super call.
        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        Drawable old = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is marked shown before the old one is marked hidden. Passing null only
        // hides the old one, since instanceof is false for null.
        setDrawableDisplayed(drawable, true);
        setDrawableDisplayed(old, false);
    }

    // Marks recycling drawables as shown or hidden, walking into layer drawables
    private static void setDrawableDisplayed(Drawable drawable, boolean isDisplayed)
    {
        if(drawable instanceof RecyclingBitmapDrawable)
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        else if(drawable instanceof LayerDrawable)
        {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int layers = layerDrawable.getNumberOfLayers();
            for(int i = 0; i < layers; i++) // Recursive
                setDrawableDisplayed(layerDrawable.getDrawable(i), isDisplayed);
        }
    }
}
