/*
 * A SeekBar that draws a marker drawable at the step held in brPos and then repaints its thumb
 * over it. Both are drawn only while that step lies inside the bar.
 */
package com.selreto.inpocasi.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

import com.selreto.inpocasi.R;

public class BreakPointsSeekBar extends SeekBar {
	private int brPos = 6;

	private Drawable mBreak, mThumb;

	private Paint paint;

	private float scale;

	public BreakPointsSeekBar(Context context) {
		this(context, null);

	}

	public BreakPointsSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	/**
	 * The context must be an Activity, since its window manager supplies the display density.
	 */
	public BreakPointsSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mBreak = context.getResources().getDrawable(R.drawable.seek_break);
		mThumb = context.getResources().getDrawable(R.drawable.seek);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		scale = displaymetrics.density;

	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The marker shows only for steps 0 to max minus 2, so -1 hides it. The thumb redraw also
		// sits inside this check.
		if (brPos > -1 && getMax() > 0 && brPos < getMax() - 1) {

			canvas.save();
			mBreak.setBounds(0, 0, mThumb.getIntrinsicWidth() - 5,
					getHeight());
			// For brPos 6, max 12, width 400 and a 40-pixel thumb, the marker starts at 6/12 × 365
			// = 182 pixels.
			int pos = (int) ((float) brPos / (float) getMax() * (getWidth() - mThumb
					.getIntrinsicWidth() + 5));
			canvas.translate(pos, 0);
			mBreak.draw(canvas);
			canvas.restore();

			canvas.save();
			int p = (int) ((float) getProgress() / (float) getMax() * (getWidth() - mThumb
					.getIntrinsicWidth()));
			canvas.translate(p, 0);
			mThumb.setBounds(0, 0, mThumb.getIntrinsicWidth(), mThumb
					.getIntrinsicHeight());
			mThumb.draw(canvas);
			canvas.restore();
		}

	}

	public void setBrPos(int pos) {
		this.brPos = pos;
		invalidate();
	}

}
