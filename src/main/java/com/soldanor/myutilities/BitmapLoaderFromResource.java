/*
 * Loads a drawable resource into an ImageView through BitmapLoader's task-and-drawable scheme,
 * using the resource id written as a string as the cache key. BitmapWorkerTaskForResource parses
 * that key back to an int and decodes through decodeSampledBitmapFromResourceMemOpt. That method
 * reads the raw resource into a byte array and decodes from it in two passes.
 * decodeSampledBitmapFromResource does the same two passes directly on the resource.
 */
package com.soldanor.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.soldanor.catchexception.CatchException;

import java.io.InputStream;

import androidx.collection.LruCache;

public class BitmapLoaderFromResource {

    public static void loadBitmap(Context context, int resId, ImageView imageView, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> memoryCache) {
        final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The id becomes a string key so cancelPotentialWork and the cache can compare it;
        // decodeBitmap converts it back with Integer.valueOf.
        final String key = String.valueOf(resId);
        if (BitmapLoader.cancelPotentialWork(key, imageView)) {
            final BitmapWorkerTaskForResource task = new BitmapWorkerTaskForResource(context, imageView, key, reqWidth, reqHeight, config, memoryCache);
            final BitmapLoader.AsyncDrawable asyncDrawable = new BitmapLoader.AsyncDrawable(context.getResources(), placeholder, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Context context, Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass fills only the dimensions in options for calculateInSampleSize; the
        // second pass decodes the pixels at that sample size.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = Utilities.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        // The array starts empty and grows on demand; count, not byteArr.length, marks how many
        // bytes are valid.
        byte[] byteArr = new byte[0];
        byte[] buffer = new byte[1024];
        int len;
        int count = 0;
        try (InputStream inputStream = res.openRawResource(resId)) {
            while ((len = inputStream.read(buffer)) > -1) {
                if (len != 0) {
                    // When a chunk would overflow, capacity becomes twice the needed size; for
                    // example, 1024-byte reads grow the array to 2048 on the first read, keep it
                    // for the second, then grow it to 6144 on the third.
                    if (count + len > byteArr.length) {
                        final byte[] newBuffer = new byte[(count + len) * 2];
                        System.arraycopy(byteArr, 0, newBuffer, 0, count);
                        byteArr = newBuffer;
                    }
                    System.arraycopy(buffer, 0, byteArr, count, len);
                    count += len;
                }
            }
            // First decode with inJustDecodeBounds = true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Both decodes pass count as the length, so the unused tail of the doubled array is
            // ignored.
            BitmapFactory.decodeByteArray(byteArr, 0, count, options);

            // Calculate inSampleSize
            options.inSampleSize = Utilities.calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeByteArray(byteArr, 0, count, options);
        } catch (Exception ex) {
            // Any failure while reading or decoding, including a missing resource, is logged and
            // reported as a null bitmap.
            CatchException.logException(ex);
            return null;
        }
    }

    public static class BitmapWorkerTaskForResource extends BitmapLoader.BitmapWorkerTask {

        public BitmapWorkerTaskForResource(Context context, ImageView imageView, String key, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> memoryCache) {
            super(context, imageView, key, reqWidth, reqHeight, config, memoryCache);
        }

        @Override
        public final Bitmap decodeBitmap() {
            Bitmap bitmap = getBitmapFromMemCache(key);
            final Context context = contextReference.get();
            if (bitmap == null && context != null && !isCancelled()) {
                try {
                    final Resources res = context.getResources();
                    // A key that is not a number makes Integer.valueOf throw; the catch below logs
                    // it and the bitmap stays null.
                    final int resId = Integer.valueOf(key);
                    bitmap = decodeSampledBitmapFromResourceMemOpt(context, res, resId, reqWidth, reqHeight, config);
                    addBitmapToMemoryCache(key, bitmap);
                } catch (Exception ex) {
                    CatchException.logException(ex);
                }
            }
            // A task cancelled during the decode returns null even though the bitmap may already
            // be in the cache.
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
