/*
 * Enumerates the loop-count choices from 1 to 5, with 4 and 5 restricted to pro users. A count is
 * turned into a localized title, and an unknown count throws when looked up.
 */
package com.dradetia.hyperZoom.app.model;

import android.app.Activity;

import com.dradetia.hyperZoom.R;

import java.util.Locale;

public enum Loops {
	ONE(1, false),
	TWO(2, false),
	THREE(3, false),
	FOUR(4, true),
	FIVE(5, true);

	public int loops;
	public final boolean proOnly;

// constructor
	Loops(int loops, boolean proOnly) {
		this.loops = loops;
		this.proOnly = proOnly;
	}

// methods
	public String getTitle(Activity context) {
		// Inserts the loop count into the localized "loops" format string.
		return String.format(Locale.ENGLISH, context.getString(R.string.loops), loops);
	}

// static methods
	public static Loops getDefault() {
		return THREE;
	}

	public static Loops getByLoops(final int loops) {
		for (final Loops i : values()) {
			if (i.loops == loops) {
				return i;
			}
		}
		// Reached for any count outside 1 to 5.
		throw new IllegalStateException("Undefined loops.");
	}
}
