package com.ralrelio.windsounds;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * It is a BitmapDrawable that is recycled when it is no longer being used or
 * displayed.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int cachedCount = 0;
    private int displayedCount = 0;
	private boolean hasBeenDisplayed;

	/**
	 * Recycle the bitmap if it's no longer being used.
	 */
	private synchronized void recycleIfUnused() {
		// The bitmap is recycled only once both counts have dropped to zero and it has been
		// displayed at least once. A drawable that was cached and then evicted before any display
		// keeps its bitmap.
		if (this.cachedCount <= 0 && this.displayedCount <= 0
				&& this.hasBeenDisplayed && hasValidBitmap()) {
			getBitmap().recycle();
		}
	}

	/**
	 * Check if the bitmap is valid.
	 * 
	 * @return true if the bitmap is not null and has not already been recycled.
	 */
	private synchronized boolean hasValidBitmap() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}

	/**
	 * Constructor.
	 * 
	 * @param res
	 * @param bitmap
	 */
	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Mark or unmark it as being cached in memory.
	 * 
	 * @param isCached
	 *            True to mark it, false to unmark it.
	 */
	public void setIsCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				this.cachedCount++;
			} else {
				this.cachedCount--;
			}
		}
		// This runs after the count update so it sees the new value. recycleIfUnused synchronizes
		// on this again, which is allowed because the lock is reentrant.
		recycleIfUnused();
	}

	/**
	 * Mark or unmark it as being displayed.
	 * 
	 * @param isDisplayed
	 *            True to mark it, false to unmark it.
	 */
	public void setIsDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				this.displayedCount++;
				this.hasBeenDisplayed = true;
			} else {
				this.displayedCount--;
			}
		}
		recycleIfUnused();
	}
}
