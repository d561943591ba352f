package com.E.L.I.lab.dev3939.andapps059;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Colour helpers for the track rows.
 */
public class ColorUtils {

	// The colour as drawn on a white page: a translucent colour is made opaque.
	public static int resolveColor(int color) {
		return android.support.v4.graphics.ColorUtils.compositeColors(color, Color.WHITE);
	}

	public static boolean isDark(int color) {
		return android.support.v4.graphics.ColorUtils.calculateLuminance(color) < 0.5;
	}

	public static ColorStateList createStateList(int normal, int disabled) {
		return new ColorStateList(
				new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
				new int[] {disabled, normal});
	}

	public static int applyAlpha(int color, int alpha) {
		return (color & 0x00FFFFFF) | (alpha << 24);
	}
}
