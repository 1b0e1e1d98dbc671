/*
 * Lists the selectable frame rates, each flagged as open to all users or only to pro users. Lookup
 * by numeric rate throws when no constant matches.
 */
package com.dradetia.hyperZoom.app.model;

import android.app.Activity;

import com.dradetia.hyperZoom.R;

import java.util.Locale;

public enum Fps {
	FPS_10(10, false),
	FPS_15(15, false),
	FPS_20(20, true),
	FPS_25(25, true);

	public final int fps;
	public final boolean proOnly;

// constructor
	Fps(int fps, boolean proOnly) {
		this.fps = fps;
		this.proOnly = proOnly;
	}

// methods
	public String getTitle(Activity context) {
		// Fills the localized "fps" format with the numeric rate, for example 20.
		return String.format(Locale.ENGLISH, context.getString(R.string.fps), fps);
	}

// static methods
	public static Fps getDefault() {
		return FPS_15;
	}

	public static Fps getByFps(final int fps) {
		for (final Fps i : values()) {
			if (i.fps == fps) {
				return i;
			}
		}
		// Reached for any rate without a constant, for example 30.
		throw new IllegalStateException("Undefined fps.");
	}
}
