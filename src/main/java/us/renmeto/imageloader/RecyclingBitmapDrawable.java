package us.renmeto.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int displayCount = 0;
	private int cacheCount = 0;
	private boolean allowRecycle;

	public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}

	/**
	 * Notify the drawable that the displayed state has changed.
	 * 
	 * @param isDisplayed
	 */
	public final void setInUse(boolean isDisplayed) {
		// Counts shows minus hides; both this block and recycleIfUnused lock this object.
		synchronized (this) {
			if (isDisplayed) {
				displayCount++;
				// Once shown, the bitmap may be recycled when no longer displayed or cached.
				allowRecycle = true;
			} else {
				displayCount--;
			}
		}

		// Check to see if recycle() can be called.
		recycleIfUnused();
	}

	/**
	 * Check the state of the drawable and recycle if all conditions are met.
	 */
	private synchronized void recycleIfUnused() {
		// Uses <= 0, so calls that drive a count below zero still allow recycling once every other
		// condition holds.
		if (displayCount <= 0 && cacheCount <= 0 && allowRecycle
				&& hasBitmap()) {
			getBitmap().recycle();
		}
	}

	/**
	 * A recycled bitmap counts as absent, so recycle() runs at most once per bitmap.
	 */
	private synchronized boolean hasBitmap() {
		final Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}
}
