package com.ixterio.gotosleepbaby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric: the application, then the launcher activity of the
 * manifest, with the stand-ins of stubs/. Prints the gallery rows on screen and the view tree, and
 * saves the launched window as target/start-screen.png. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws IOException
    {
        // The gallery's pictures load in the background; here they load before the screen is drawn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImagesActivity activity = AppTestSupport.launch().get();
        ListView gallery = activity.findViewById(R.id.gallery_list);
        System.out.println("Gallery of " + activity.getString(R.string.app_name) + ":");
        for (int i = 0; i < gallery.getAdapter().getCount(); i++)
        {
            ItemData row = (ItemData) gallery.getAdapter().getItem(i);
            System.out.println("  " + i + ": " + (row.itemType == ItemData.ITEM_TYPE_NORMAL ? row.itemText : "[native ad]"));
        }
        System.out.println("View tree:");
        View window = activity.getWindow().getDecorView();
        print(window, "  ");
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png"))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved as target/start-screen.png");
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() == View.GONE)
            return;
        String id = (view.getId() > 0) ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
