/*
 * Draws one anti-aliased filled circle. The view always measures itself as a square of twice the
 * radius and centres the circle in it, so a radius of 4 gives an 8×8 dot.
 */
package com.bravelin.pp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled dot of the given colour and radius in px, such as the red dot of a tab.
 */
public class CirecleView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mRadius;

	public CirecleView(Context context, int color, int radius) {
		super(context);
		mPaint.setColor(color);
		mRadius = radius;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mRadius * 2, mRadius * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
	}
}
