package com.dradetia.hyperZoom.app.model;

import com.dradetia.hyperZoom.R;

/**
 * The point the video is pinned on, as fractions of the frame width and height. WHOLE_FRAME has
 * null for both and stabilizes the whole frame instead.
 */
public enum StabilizationPoint {
	WHOLE_FRAME(1000, false, R.string.stabilizationPoint_wholeFrame, R.drawable.icon_item_stabilization_whole, null, null),

	CENTER(2000, false, R.string.stabilizationPoint_center, R.drawable.icon_item_stabilization_center, 0.5f, 0.5f),
	TOP(2001, true, R.string.stabilizationPoint_top, R.drawable.icon_item_stabilization_top, 0.5f, 0.25f),
	BOTTOM(2002, true, R.string.stabilizationPoint_bottom, R.drawable.icon_item_stabilization_bottom, 0.5f, 0.75f);

	public final int id;
	public final boolean proOnly;
	public final int titleResourceId;
	public final int imageResourceId;
	public final Float x;
	public final Float y;

// constructor
	StabilizationPoint(int id, boolean proOnly, int titleResourceId, int imageResourceId, Float x, Float y) {
		this.id = id;
		this.proOnly = proOnly;
		this.titleResourceId = titleResourceId;
		this.imageResourceId = imageResourceId;
		this.x = x;
		this.y = y;
	}

// static methods
	public static StabilizationPoint getDefault() {
		return WHOLE_FRAME;
	}

	/**
	 * Ids are grouped: 1000 for the whole frame, 2000 and up for pinned points. An unknown id
	 * throws IllegalStateException.
	 */
	public static StabilizationPoint getById(final int id) {
		for (final StabilizationPoint i : values()) {
			if (i.id == id) {
				return i;
			}
		}
		throw new IllegalStateException("Undefined id.");
	}
}
