/*
 * A ViewGroup that lays out no children and defines no drawing; its measuring pass reads the pixel
 * size of the dashed_point drawable and logs it together with the width from the measure spec.
 */
package com.bravelin.pp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;

@SuppressLint("DrawAllocation")
public class DashedLine extends ViewGroup {
	private int count = 0;

	
	public DashedLine(Context context, AttributeSet attrs) {
		   super(context, attrs);  
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sets the measured dimensions; the code below only inspects the drawable
		// and does not change them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
		int linewidth = View.MeasureSpec.getSize(widthMeasureSpec);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory
			.decodeResource(getResources(), R.drawable.dashed_point, opts);
		
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		BitmapFactory
		.decodeResource(getResources(), R.drawable.dashed_point, opts);
		
		int width = opts.outWidth;
		int height = opts.outHeight;
		
		
		DabaLog.d("daba_line", "width+"+width+",height+"+height+",linewidth+"+linewidth);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

}
