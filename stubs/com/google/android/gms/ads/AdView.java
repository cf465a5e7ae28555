// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: a banner that loads at once and shows a grey box of its size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest)
    {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.LTGRAY);
        box.setStroke(Math.max(1, (int) density), Color.DKGRAY);
        View boxView = new View(getContext());
        boxView.setBackground(box);
        removeAllViews();
        addView(boxView, new LayoutParams(adSize.width < 0 ? LayoutParams.MATCH_PARENT : (int) (adSize.width * density),
                (int) (adSize.height * density)));
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    /**
     * A destroyed banner reports nothing more.
     */
    public void destroy()
    {
        adListener = null;
    }
}
