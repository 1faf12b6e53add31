/*
 * Provides the shared machinery for loading bitmaps into ImageViews off the main thread. A loader
 * sets an AsyncDrawable on the view that weakly references its BitmapWorkerTask, and
 * cancelPotentialWork reads that drawable to decide whether a new load is needed, cancelling a
 * load for a different key. The task decodes in the background through decodeBitmap, which
 * subclasses override. onPostExecute applies the result only if the view's drawable still points
 * at that same task, so results from replaced tasks are dropped.
 */
package com.soldanor.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import androidx.collection.LruCache;

public class BitmapLoader {

    /**
     * Returns true when the caller should start a new load. A task already loading the same key is
     * left running and false is returned, while a different key cancels that task with
     * interruption. A task with a null or empty key is not cancelled, but the caller's new
     * drawable replaces it, so onPostExecute later drops its result.
     */
    public static boolean cancelPotentialWork(String key, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapKey = bitmapWorkerTask.key;
            if (bitmapKey == null || bitmapKey.isEmpty()) {
                return true;
            }
            if ((bitmapKey.contentEquals(key))) {
                return false;
            } else {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable does not keep a finished or cancelled task alive; once the task is
         * collected, getBitmapWorkerTask returns null and cancelPotentialWork treats the view as
         * idle.
         */
        public final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<>(task);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    public static class BitmapWorkerTask extends AsyncTask {
        public final String key;
        public final int reqWidth;
        public final int reqHeight;
        public final Bitmap.Config config;
        public final LruCache<String, Bitmap> memoryCache;
        /**
         * The view and context are held weakly so a long decode does not keep them alive; either
         * may be null by the time the task uses it.
         */
        public final WeakReference<ImageView> imageViewReference;
        public final WeakReference<Context> contextReference;

        public BitmapWorkerTask(Context context, ImageView imageView, String key, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> memoryCache) {
            this.contextReference = new WeakReference<>(context);
            this.key = key;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.config = config;
            this.memoryCache = memoryCache;
            imageViewReference = new WeakReference<>(imageView);
        }

        /**
         * The base version yields null, which onPostExecute handles by leaving the image
         * unchanged; subclasses supply the real decode.
         */
        public Bitmap decodeBitmap() {
            return null;
        }

        public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            // An existing entry for the key is never overwritten, and null bitmaps from failed
            // decodes are not cached.
            if (memoryCache != null && getBitmapFromMemCache(key) == null && bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }

        public Bitmap getBitmapFromMemCache(String key) {
            return memoryCache != null ? memoryCache.get(key) : null;
        }

        @Override
        public Object doInBackground(Object[] voids) {
            return decodeBitmap();
        }

        @Override
        public final void onPostExecute(Object result) {
            final Bitmap bitmap = (Bitmap) result;
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Only the task currently attached to the view may update it, which drops results from
            // tasks replaced by a later load.
            if (this == bitmapWorkerTask && imageView != null) {
                if (bitmap != null) {
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setImageBitmap(bitmap);
                }
                // The view's tag is expected to be an ImageHolder; its progress view is hidden
                // even when decoding produced no bitmap.
                ImageHolder holder = (ImageHolder) imageView.getTag();
                View progress = holder.progress;
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
