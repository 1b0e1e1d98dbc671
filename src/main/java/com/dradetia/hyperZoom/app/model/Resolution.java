/*
 * Lists the output frame sizes, grouped into story, square, portrait and movie families, each with
 * a stable id, a pro flag, a title string, an icon and pixel dimensions. Members of one family
 * share a title and an icon, and only their dimensions set them apart in getTitle. getById maps a
 * stored id back to a constant.
 */
package com.dradetia.hyperZoom.app.model;

import android.app.Activity;

import com.dradetia.hyperZoom.R;

import java.util.Locale;

public enum Resolution {
	/**
	 * Ids encode the family: 1000 for story, 2000s for square, 3000s for portrait and 9000s for
	 * movie. Within each family the last digit rises with size.
	 */
	STORY(1000, false, R.string.resolution_story, R.drawable.icon_item_resolution_story, 1080, 1920),

	SQUARE_LQ(2000, false, R.string.resolution_square, R.drawable.icon_item_resolution_square, 512, 512),
	SQUARE_HQ(2001, false, R.string.resolution_square, R.drawable.icon_item_resolution_square, 1024, 1024),
	SQUARE_UHQ(2002, true, R.string.resolution_square, R.drawable.icon_item_resolution_square, 2048, 2048),
	PORTRAIT_LQ(3000, false, R.string.resolution_portrait, R.drawable.icon_item_resolution_portrait, 1024, 1360),
	PORTRAIT_HQ(3001, true, R.string.resolution_portrait, R.drawable.icon_item_resolution_portrait, 2048, 2720),

	/**
	 * Movie sizes are the only ones wider than they are tall; the others are square or taller than
	 * wide.
	 */
	MOVIE_720P(9000, true, R.string.resolution_movie, R.drawable.icon_item_resolution_movie, 1280, 720),
	MOVIE_1080P(9001, true, R.string.resolution_movie, R.drawable.icon_item_resolution_movie, 1920, 1080),
	MOVIE_2K(9002, true, R.string.resolution_movie, R.drawable.icon_item_resolution_movie, 2048, 1080),
	MOVIE_4K(9003, true, R.string.resolution_movie, R.drawable.icon_item_resolution_movie, 3840, 2160);

	public final int id;
	public final boolean proOnly;
	public final int titleResourceId;
	public final int imageResourceId;
	public final int width;
	public final int height;

// constructor
	Resolution(int id, boolean proOnly, int titleResourceId, int imageResourceId, int width, int height) {
		this.id = id;
		this.proOnly = proOnly;
		this.titleResourceId = titleResourceId;
		this.imageResourceId = imageResourceId;
		this.width = width;
		this.height = height;
	}

// methods
	public String getTitle(Activity context) {
		// Supplies width and height to the shared family title, so SQUARE_HQ passes 1024 and 1024.
		return String.format(Locale.ENGLISH, context.getString(titleResourceId), width, height);
	}

// static methods
	public static Resolution getDefault() {
		return STORY;
	}

	public static Resolution getById(final int id) {
		for (final Resolution i : values()) {
			if (i.id == id) {
				return i;
			}
		}
		// Thrown for any id without a constant, such as 2003.
		throw new IllegalStateException("Undefined id.");
	}
}
