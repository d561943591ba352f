package com.E.L.I.lab.dev3939.andapps059;

import android.graphics.Color;

/**
 * A colour, and a text colour that reads well on it.
 */
public class ColorInfo {
	public int color;
	public int textColor;

	ColorInfo(int color) {
		this.color = color;
	}

	// Works out the text colour when it isn't known yet.
	public void ensureTextColor() {
		if (textColor == 0) {
			textColor = ColorUtils.isDark(color) ? Color.WHITE : Color.BLACK;
		}
	}
}
