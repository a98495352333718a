/*
 * Scales a bitmap to the exact width and height given, with filtering, and wraps it in a drawable.
 */
package com.bravelin.pp.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {
	public static Drawable scaleBitmap(Bitmap bitmap, int width, int height) {
		return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}
}
