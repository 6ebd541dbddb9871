/*
 * setPercent and setForeground only store a value and invalidate; onDraw paints both beneath the
 * TextView's own drawing.
 */
package cn.zenrevik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Download button: the percent is drawn as a fill from the left, the icon over it and the text on
 * top.
 */
public class ProgressButtonView extends TextView {
	private int mPercent = 0;
	private Drawable mIcon;
	private final Paint mPaint = new Paint();

	public ProgressButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.argb(0x80, 0x2e, 0x7d, 0x32));
	}

	public void setPercent(int percent) {
		// 100 fills the whole width; 0 or less draws no fill.
		mPercent = percent;
		invalidate();
	}

	@Override
	public void setForeground(Drawable icon) {
		mIcon = icon;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPercent > 0) {
			// e.g. 25 percent of a 200-pixel-wide view fills 50 pixels.
			canvas.drawRect(0, 0, getWidth() * mPercent / 100f, getHeight(), mPaint);
		}
		if (mIcon != null) {
			// An icon without an intrinsic size takes the whole view, and a larger one is capped
			// at the view's size; it is then centred.
			int w = Math.min(mIcon.getIntrinsicWidth() > 0 ? mIcon.getIntrinsicWidth() : getWidth(), getWidth());
			int h = Math.min(mIcon.getIntrinsicHeight() > 0 ? mIcon.getIntrinsicHeight() : getHeight(), getHeight());
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			mIcon.setBounds(left, top, left + w, top + h);
			mIcon.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
