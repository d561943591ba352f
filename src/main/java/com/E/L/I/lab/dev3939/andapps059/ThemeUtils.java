package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.E.L.I.lab.dev3939.andapps059.bindings.TrackItemBinding;

/**
 * Theme look-ups: the colours of the toolbar theme for the screens' controls, and the text
 * colours of the track rows.
 */
public class ThemeUtils {

	// The style a theme attribute (such as R.attr.toolbar_theme) points at, or 0.
	static int getThemeAttrId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	// The context's theme with the given style (a theme overlay) laid over it.
	static Resources.Theme getThemeById(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleId, true);
		return theme;
	}

	// The colour the theme draws its text and icons in.
	static int getForegroundColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	// The colour faded by the theme's disabled alpha, so that it blends into what lies under
	// it: the look of a control that is off.
	static int getBlendedColor(Resources.Theme theme, int color) {
		return fade(color, getDisabledAlpha(theme));
	}

	static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr);
	}

	// The colour as the context's theme shows it disabled.
	public static int disabledColor(Context context, int color) {
		return getBlendedColor(context.getTheme(), color);
	}

	// Text colours for the given colour, faded by disabledAlpha when disabled; null when
	// there is no colour, so that the defaults apply.
	public static ColorStateList textColorStateList(Context context, int color, float disabledAlpha) {
		if (color == 0) {
			return null;
		}
		return ColorUtils.createStateList(color, fade(color, disabledAlpha));
	}

	// The default text colours: those of the given row's title, else the theme's.
	public static ColorStateList defaultTextColors(TextView textView, TrackItemBinding binding) {
		if (binding != null) {
			return binding.titleText.getTextColors();
		}
		TypedArray a = textView.getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		ColorStateList colors = a.getColorStateList(0);
		a.recycle();
		return colors;
	}

	private static int getColor(Resources.Theme theme, int attr) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	private static float getDisabledAlpha(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return alpha;
	}

	private static int fade(int color, float alpha) {
		return ColorUtils.applyAlpha(color, Math.round(Color.alpha(color) * alpha));
	}
}
