/*
 * Loads a bitmap from a file path into an ImageView through BitmapLoader's task-and-drawable
 * scheme, using the path itself as the memory cache key. loadBitmap attaches a placeholder
 * drawable and starts a BitmapWorkerTaskForFile. That task's decodeBitmap checks the cache first,
 * then decodes a downsampled image with decodeSampledBitmapFromPath and caches it.
 */
package com.soldanor.myutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.collection.LruCache;

public class BitmapLoaderFromFile {

    public static void loadBitmap(Context context, String path, ImageView imageView, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> memoryCache) {
        // A 1x1 placeholder backs the AsyncDrawable so the view shows nothing while the task runs;
        // it is created on every call, even when no new load starts.
        final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        if (BitmapLoader.cancelPotentialWork(path, imageView)) {
            final BitmapWorkerTaskForFile task = new BitmapWorkerTaskForFile(context, imageView, path, reqWidth, reqHeight, config, memoryCache);
            final BitmapLoader.AsyncDrawable asyncDrawable = new BitmapLoader.AsyncDrawable(context.getResources(), placeholder, task);
            // The drawable is set before the task starts, so both cancelPotentialWork and
            // onPostExecute can reach the task through the view.
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    public static Bitmap decodeSampledBitmapFromPath(Context context, String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass fills only the image dimensions in options, which
        // calculateInSampleSize then reads; the second pass decodes the pixels.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = Utilities.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    public static class BitmapWorkerTaskForFile extends BitmapLoader.BitmapWorkerTask {

        public BitmapWorkerTaskForFile(Context context, ImageView imageView, String key, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> memoryCache) {
            super(context, imageView, key, reqWidth, reqHeight, config, memoryCache);
        }

        @Override
        public final Bitmap decodeBitmap() {
            final String path = key;
            Bitmap bitmap = getBitmapFromMemCache(path);
            final Context context = contextReference.get();
            // Cancellation is checked before the costly decode and again after it, so a task
            // cancelled mid-decode returns null even though the decoded bitmap has already been
            // cached.
            if (bitmap == null && context != null && !isCancelled()) {
                bitmap = decodeSampledBitmapFromPath(context, path, reqWidth, reqHeight, config);
                addBitmapToMemoryCache(path, bitmap);
            }
            if (isCancelled()) {
                return null;
            }
            return bitmap;
        }

        @Override
        public final Object doInBackground(Object[] voids) {
            return decodeBitmap();
        }
    }

}
