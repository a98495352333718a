/*
 * Reads the display metrics once per instance and converts dp to pixels, either rounded or
 * unrounded.
 */
package com.bravelin.pp.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp to px conversion.
 */
public class DensityUtil {
	private final DisplayMetrics dm;

	private DensityUtil(Context ctx) {
		dm = ctx.getResources().getDisplayMetrics();
	}

	public static DensityUtil getInstance(Context ctx) {
		return new DensityUtil(ctx);
	}

	public int getWidth() {
		return dm.widthPixels;
	}

	public float getDmDensity() {
		return dm.density;
	}

	public int dip2px(float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5, where plain truncation would give 4.
		return (int) (dp * dm.density + 0.5f);
	}

	public static float dpConverToPx(Context ctx, float dp) {
		// Unlike dip2px this keeps the fraction, so 3dp at density 1.5 stays 4.5.
		return dp * ctx.getResources().getDisplayMetrics().density;
	}
}
