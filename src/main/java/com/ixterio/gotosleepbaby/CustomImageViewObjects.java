package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that scales its image to the view width, anchored top-left. The constructors keep the
 * scale type from attributes, and the matrix only shows when that type is MATRIX.
 */
public class CustomImageViewObjects extends ImageView
{

    public CustomImageViewObjects(Context context)
    {
        super(context);
    }

    public CustomImageViewObjects(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomImageViewObjects(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Routed through setImageDrawable so the old drawable is marked hidden.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    // Scales the image to the view's width
    @Override
    protected boolean setFrame(int l, int t, int r, int b)
    {
        // Any exception is dropped so that super.setFrame still runs and layout goes on.
        try {
            Matrix m = this.getImageMatrix();
            Drawable d = this.getDrawable();
            if (m != null && d != null) {
                // Uses the new bounds, because getWidth() still holds the previous width until
                // super.setFrame runs. For example, a width of 1080 and an intrinsic width of 540
                // give a scale of 2.
                float scale = (float) (r - l) / d.getIntrinsicWidth();
                m.setScale(scale, scale, 0, 0);
                this.setImageMatrix(m);
            }
        } catch (Exception e){}
        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        // The old drawable is read before super replaces it.
        Drawable old = getDrawable();
        super.setImageDrawable(drawable);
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
