// Replacement for the VU meter view library, which is not served here: bars that move to random heights.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class VuMeterView extends View
{
    private static final float STEP = 0.05f;
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private float[] heights = new float[0];
    private float[] targets = new float[0];
    private boolean playing = false;
    private boolean animating = false;

    public VuMeterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Ignores the view's XML attributes and always draws white; the library reads its colour,
        // block count and speed from them.
        paint.setColor(Color.WHITE);
    }

    public void setBlockNumber(int blockNumber)
    {
        heights = new float[blockNumber];
        targets = new float[blockNumber];
        invalidate();
    }

    public void resume(boolean animate)
    {
        playing = true;
        animating = true;
        for (int i = 0; i < targets.length; i++)
        {
            targets[i] = random.nextFloat();
            if (!animate)
                heights[i] = targets[i];
        }
        invalidate();
    }

    /**
     * With animate the bars fall to zero before the meter stops; without it they drop at once.
     */
    public void stop(boolean animate)
    {
        playing = false;
        for (int i = 0; i < targets.length; i++)
        {
            targets[i] = 0;
            if (!animate)
                heights[i] = 0;
        }
        animating = animate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int n = heights.length;
        if (n == 0)
            return;
        float blockWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) n;
        float bottom = getHeight() - getPaddingBottom();
        float fullHeight = bottom - getPaddingTop();
        boolean moving = false;
        for (int i = 0; i < n; i++)
        {
            if (animating)
            {
                float diff = targets[i] - heights[i];
                heights[i] = Math.abs(diff) <= STEP ? targets[i] : heights[i] + Math.signum(diff) * STEP;
                if (heights[i] == targets[i] && playing)
                    targets[i] = random.nextFloat();
                moving |= heights[i] != targets[i];
            }
            float left = getPaddingLeft() + i * blockWidth;
            canvas.drawRect(left + blockWidth / 8, bottom - heights[i] * fullHeight, left + blockWidth * 7 / 8, bottom, paint);
        }
        animating = playing || moving;
        if (animating)
            postInvalidateOnAnimation();
    }
}
