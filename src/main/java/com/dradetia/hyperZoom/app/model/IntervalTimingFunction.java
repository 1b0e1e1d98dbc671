/*
 * Defines zoom timing presets, each an array of per-step delays in milliseconds together with a
 * stable numeric id, a pro flag, a title string and an icon. Linear presets repeat a single delay,
 * 8, 12, 16 or 24 times. Dynamic-zoom presets shorten the delays as they go. The constructor
 * rejects any preset whose total length is not a whole number of seconds. getById maps a stored id
 * back to a constant.
 */
package com.dradetia.hyperZoom.app.model;

import android.app.Activity;

import com.dradetia.hyperZoom.R;

public enum IntervalTimingFunction {
	/**
	 * Ids are grouped by family: 1000s for 250 ms steps, 2000s for 500 ms, 4000s for 1 s, 5000s
	 * and 6000s for the dynamic-zoom presets.
	 */
	LINEAR_250MS_8X(1000, false, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_250ms, new int[]{250, 250, 250, 250, 250, 250, 250, 250}),
	LINEAR_250MS_12X(1001, false, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_250ms, new int[]{250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250}),
	LINEAR_250MS_16X(1002, false, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_250ms, new int[]{250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250}),
	LINEAR_250MS_24X(1003, false, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_250ms, new int[]{250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250}),
	LINEAR_500MS_8X(2001, false, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_500ms, new int[]{500, 500, 500, 500, 500, 500, 500, 500}),
	LINEAR_500MS_12X(2002, true, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_500ms, new int[]{500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500}),
	LINEAR_500MS_16X(2003, true, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_500ms, new int[]{500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500}),
	LINEAR_500MS_24X(2004, true, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_500ms, new int[]{500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500}),
	LINEAR_1S_8X(4001, false, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_1s, new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}),
	LINEAR_1S_12X(4002, true, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_1s, new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}),
	LINEAR_1S_16X(4003, true, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_1s, new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}),
	LINEAR_1S_24X(4004, true, R.string.intervalTimingFunction_linear, R.drawable.icon_item_interval_linear_1s, new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}),
	/**
	 * These delays sum to 500+500+400+400+350+300+300+250 = 3000 ms, matching the 3S in the name
	 * and passing the whole-second check.
	 */
	EASY_IN_500MS_3S(5001, false, R.string.intervalTimingFunction_dynamicZoom, R.drawable.icon_item_interval_easyin_500ms, new int[]{500, 500, 400, 400, 350, 300, 300, 250}),
	EASY_IN_500MS_4S(5002, true, R.string.intervalTimingFunction_dynamicZoom, R.drawable.icon_item_interval_easyin_500ms, new int[]{500, 500, 400, 400, 400, 400, 350, 300, 250, 250, 250}),
	EASY_IN_500MS_5S(5003, true, R.string.intervalTimingFunction_dynamicZoom, R.drawable.icon_item_interval_easyin_500ms, new int[]{500, 500, 500, 400, 400, 400, 350, 350, 300, 300, 250, 250, 250, 250}),
	/**
	 * The twelve delays add up to 8000 ms, which passes the whole-second check.
	 */
	EASY_IN_1S_8S(6001, false, R.string.intervalTimingFunction_dynamicZoom, R.drawable.icon_item_interval_easyin_1000ms, new int[]{1000, 1000, 800, 700, 700, 700, 600, 600, 500, 500, 500, 400}),
	EASY_IN_1S_10S(6002, true, R.string.intervalTimingFunction_dynamicZoom, R.drawable.icon_item_interval_easyin_1000ms, new int[]{1000, 1000, 800, 800, 800, 700, 700, 700, 600, 600, 500, 500, 500, 400, 400});

	public final int id;
	public final boolean proOnly;
	public final int titleResourceId;
	public final int imageResourceId;
	/**
	 * One entry per zoom step; the array length is the step count shown in the title.
	 */
	public final int[] intervals;

// constructor
	IntervalTimingFunction(int id, boolean proOnly, int titleResourceId, int imageResourceId, int[] intervals) {
		this.id = id;
		this.proOnly = proOnly;
		this.titleResourceId = titleResourceId;
		this.imageResourceId = imageResourceId;
		this.intervals = intervals;

		// A total that is not a multiple of 1000 makes the enum constructor throw, and the whole
		// enum then fails to initialize. Any new preset must therefore sum to whole seconds.
		if (getTotalInterval() % 1000 != 0) {
			throw new IllegalStateException("Invalid intervals.");
		}
	}

// methods
	public int getTotalInterval() {
		// Sums every step; LINEAR_500MS_8X gives 8 × 500 = 4000.
		int result = 0;
		for (final int i : intervals) {
			result += i;
		}
		return result;
	}

	public String getTitle(Activity context) {
		// Passes the step count and the first delay to the title format; LINEAR_250MS_12X supplies
		// 12 and 250.
		return String.format(context.getString(titleResourceId), intervals.length, intervals[0]);
	}

// static methods
	public static IntervalTimingFunction getDefault() {
		return LINEAR_250MS_12X;
	}

	public static IntervalTimingFunction getById(final int id) {
		for (final IntervalTimingFunction i : values()) {
			if (i.id == id) {
				return i;
			}
		}
		// Thrown for any id that no constant carries, such as 3000.
		throw new IllegalStateException("Undefined id.");
	}
}
