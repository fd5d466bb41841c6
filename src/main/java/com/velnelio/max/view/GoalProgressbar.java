/*
 * Draws a circular goal ring: a full light-grey circle, with an orange arc over it whose sweep is
 * the stored percentage. The view is redrawn whenever setProgress is called.
 */
package com.velnelio.max.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GoalProgressbar extends View {

	// 0 to 100
	private int progress = 0;

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The value is not clamped. 150 sweeps 540 degrees, which draws as a full ring, and a negative
	 * value sweeps counter-clockwise.
	 */
	public void setProgress(int percent) {
		progress = percent;
		invalidate();
	}

	// A light ring with the progress share drawn over it clockwise from the top.
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		// The oval is inset by half the stroke so the ring's outer edge touches the view. For
		// example, a 240×300 view gives size 240 and stroke 20, so the oval runs from left 10, top
		// 40 to right 230, bottom 260.
		float stroke = size / 12;
		float left = (getWidth() - size) / 2 + stroke / 2;
		float top = (getHeight() - size) / 2 + stroke / 2;
		RectF oval = new RectF(left, top, left + size - stroke, top + size - stroke);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.rgb(220, 220, 220));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(255, 120, 0));
		// -90 starts the arc at twelve o'clock. The 360f keeps the sweep a float, so 37 percent
		// gives 133.2 degrees.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
	}
}
