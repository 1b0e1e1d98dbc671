/*
 * A VideoView whose measured height is forced to equal its measured width, so it always lays out
 * as a square.
 */
package com.dradetia.hyperZoom.app.activities.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SquareVideoView extends VideoView {
	public final String TAG = SquareVideoView.class.getName();

// constructor
	public SquareVideoView(final Context context) {
		super(context);
	}

	public SquareVideoView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareVideoView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

// methods
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let VideoView measure first, then copy the width it settled on into the height; for
		// example, a width of 720 px gives a 720×720 view, whatever the height spec asked for.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = width;

		setMeasuredDimension(width, height);
	}
}
