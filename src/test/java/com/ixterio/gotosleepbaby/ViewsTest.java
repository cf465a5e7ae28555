/*
 * Exercises the app's custom views and the ComponentLookup helper under Robolectric. The first
 * test launches the main screen through AppTestSupport. It checks the app bar behaviour and the
 * font of the gallery rows, then the image matrices two custom image views compute for a 100×50
 * drawable, and finally that a RecyclingBitmapDrawable's bitmap is recycled once its view is
 * removed. The second test builds a Firebase ComponentRuntime holding one String and two Integer
 * set members and checks every lookup accessor against them.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;

import app.components.ComponentLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    /**
     * A ShapeDrawable provides a drawable of any intrinsic size without needing a bitmap.
     */
    private static Drawable image(int width, int height)
    {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Laying the view out gives it the size from which its image matrix is read; only scale x,
     * scale y, translate x and translate y are returned.
     */
    private static float[] matrix(ImageView view, int width, int height)
    {
        view.layout(0, 0, width, height);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return new float[] {values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void customViewsOnTheLaunchedScreen()
    {
        ImagesActivity activity = AppTestSupport.launch().get();
        assertTrue(((CoordinatorLayout.LayoutParams) activity.findViewById(R.id.app_bar).getLayoutParams()).getBehavior()
                instanceof FixAppBarLayoutBehavior);
        ListView list = activity.findViewById(R.id.gallery_list);
        Typeface font = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.gallery_text)).getTypeface();
        assertNotNull(font);
        assertNotSame(Typeface.DEFAULT, font);
        // assertSame: both rows hold the very same Typeface object, so the font is shared rather
        // than loaded per row.
        assertSame(font, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.gallery_text)).getTypeface());

        CustomImageView cover = new CustomImageView(activity);
        cover.setImageDrawable(image(100, 50));
        // Trace: 400×100 takes the larger ratio, max(4, 2) = 4, so the image becomes 400×200 and
        // is moved up by 100 − 200 = −100 (bottom-aligned); 300×400 takes max(3, 8) = 8, so it
        // becomes 800×400, centred by (300 − 800) / 2 = −250.
        assertArrayEquals(new float[] {4, 4, 0, -100}, matrix(cover, 400, 100), 0.001f);
        assertArrayEquals(new float[] {8, 8, -250, 0}, matrix(cover, 300, 400), 0.001f);
        CustomImageViewObjects fit = new CustomImageViewObjects(activity);
        // With ScaleType.MATRIX, ImageView draws with the matrix set through setImageMatrix, and
        // that is the matrix read back here.
        fit.setScaleType(ImageView.ScaleType.MATRIX);
        fit.setImageDrawable(image(100, 50));
        // Trace: 300×400 takes the smaller ratio, min(3, 8) = 3, so the image becomes 300×150 and
        // stays at the top-left with no offset.
        assertArrayEquals(new float[] {3, 3, 0, 0}, matrix(fit, 300, 400), 0.001f);

        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The recycling drawable sits one layer deep inside a LayerDrawable, so recycling is
        // expected to reach nested layers.
        cover.setImageDrawable(new LayerDrawable(new Drawable[] {new RecyclingBitmapDrawable(activity.getResources(), bitmap)}));
        ((ViewGroup) activity.findViewById(R.id.volume_control)).addView(cover);
        // Adding the view leaves the bitmap alive; only the removal below recycles it.
        assertFalse(bitmap.isRecycled());
        ((ViewGroup) activity.findViewById(R.id.volume_control)).removeView(cover);
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void componentLookupServesContainerComponents()
    {
        // With Runnable::run as the executor, the runtime's work runs on the calling thread, so
        // the deferred callback below finishes before the next line.
        ComponentRuntime container = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of("value", String.class))
                .addComponent(Component.intoSet(1, Integer.class))
                .addComponent(Component.intoSet(2, Integer.class))
                .build();
        assertEquals("value", ComponentLookup.getInstance(container, String.class));
        assertEquals("value", ComponentLookup.getProvider(container, String.class).get());
        // A one-element array lets the lambda store its result; it is filled at once because the
        // String component is already available.
        String[] deferred = {null};
        ComponentLookup.getDeferred(container, String.class).whenAvailable(provider -> deferred[0] = (String) provider.get());
        assertEquals("value", deferred[0]);
        assertEquals("value", ComponentLookup.getOptionalInstance(container, Qualified.unqualified(String.class)));
        // A type with no registered component gives null rather than throwing.
        assertNull(ComponentLookup.getOptionalInstance(container, Qualified.unqualified(Long.class)));

        // The two intoSet members merge into one set, which is then read three ways.
        Set<Integer> both = new HashSet<>(Arrays.asList(1, 2));
        assertEquals(both, ComponentLookup.getSet(container, Integer.class));
        assertEquals(both, ComponentLookup.getSetInstance(container, Qualified.unqualified(Integer.class)));
        assertEquals(both, ComponentLookup.getSetProvider(container, Integer.class).get());
    }
}
