// Replacement for the bitmap loader of com.medio.myutilities, which is not served here.
package com.medio.myutilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

public class BitmapLoaderFromResource
{
    /**
     * Decodes the drawable off the main thread, at least width x height (sampled down by powers
     * of two), caches it under String.valueOf(resId), then shows it if the view's ImageHolder
     * still holds the position it had at the call.
     */
    public static void loadBitmap(final Activity activity, final int resId, final ImageView imageView, final int width, final int height,
                                  final Bitmap.Config config, final LruCache<String, Bitmap> cache)
    {
        final int position = ((ImageHolder) imageView.getTag()).position;
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(activity.getResources(), resId, options);
                int sampleSize = 1;
                while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
                    sampleSize *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = config;
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId, options);
                if (bitmap != null)
                    cache.put(String.valueOf(resId), bitmap);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                Object tag = imageView.getTag();
                if (tag instanceof ImageHolder && ((ImageHolder) tag).position == position)
                {
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                    ((ImageHolder) tag).progress.setVisibility(View.INVISIBLE);
                }
            }
        }.execute();
    }
}
