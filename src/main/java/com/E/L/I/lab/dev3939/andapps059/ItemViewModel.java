package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.databinding.BaseObservable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;

import com.E.L.I.lab.dev3939.andapps059.bindings.TrackItemBinding;

import java.util.Collections;

/**
 * What a track row shows through TrackItemBinding: the title, the colours (the current
 * track is set apart in the theme's primary colour, its icon in the accent colour),
 * and what a tap and a long press do.
 */
public class ItemViewModel extends BaseObservable {
	// Alpha of opaque title colours: 87 %, that of primary text.
	public static final int textAlpha = 222;

	public final int backgroundColor;
	// A row whose look stands for the defaults, when none is bound.
	public TrackItemBinding fallbackBinding;
	public OnItemClickListener onItemClickListener;
	public OnItemLongClickListener onItemLongClickListener;

	private final CharSequence title;
	private final boolean current;
	private final int accentColor;
	private TrackStyle.Builder iconBuilder;
	private Palette palette;

	ItemViewModel(Context context, CharSequence title, boolean current) {
		this.title = title;
		this.current = current;
		backgroundColor = ThemeUtils.getAttrColor(context,
				current ? R.attr.colorPrimary : android.R.attr.colorBackground);
		accentColor = ThemeUtils.getAttrColor(context, R.attr.colorAccent);
	}

	public CharSequence getTitle() {
		return title;
	}

	// 0: the title's colour, the current track's only; 1: the thumbnail's, the accent for the current track.
	public ColorInfo getColorInfo(int which) {
		if (which == 1) {
			return new ColorInfo(current ? accentColor : Color.GRAY);
		}
		return current ? new ColorInfo(backgroundColor) : null;
	}

	public ColorInfo getBackgroundColorInfo() {
		return current ? new ColorInfo(backgroundColor) : null;
	}

	public void prepareIcon() {
		if (iconBuilder == null) {
			iconBuilder = new TrackStyle.Builder();
		}
	}

	public TrackStyle.Builder getIconBuilder() {
		return iconBuilder;
	}

	// The palette of the row's background.
	public Palette getPalette() {
		if (palette == null) {
			palette = Palette.from(Collections.singletonList(new Palette.Swatch(backgroundColor, 1)));
		}
		return palette;
	}

	// A faint line in the text colour that suits the palette.
	public ColorInfo getDividerColorInfo(Palette palette) {
		Palette.Swatch swatch = palette != null ? palette.getDominantSwatch() : null;
		int color = swatch != null ? swatch.getBodyTextColor()
				: ColorUtils.isDark(backgroundColor) ? Color.WHITE : Color.BLACK;
		return new ColorInfo(ColorUtils.applyAlpha(color, 0x1F));
	}

	// A plain colour; without one, the given row's background, else the theme's touch feedback.
	public Drawable createBackground(ColorInfo colorInfo, View view, TrackItemBinding binding) {
		if (colorInfo != null && colorInfo.color != 0) {
			return new ColorDrawable(colorInfo.color);
		}
		if (binding != null && binding.rootLayout.getBackground() != null) {
			return binding.rootLayout.getBackground().getConstantState().newDrawable();
		}
		TypedArray a = view.getContext().obtainStyledAttributes(new int[] {R.attr.selectableItemBackground});
		Drawable drawable = a.getDrawable(0);
		a.recycle();
		return drawable;
	}

	// Draws the icon style as the thumbnail's background: a shape in the row's colour,
	// ringed in the tint.
	public static void bindIcon(ImageView view, TrackStyle.Builder builder) {
		if (builder == null) {
			view.setBackground(null);
			return;
		}
		TrackStyle style = builder.build();
		GradientDrawable background = new GradientDrawable();
		background.setShape(style.mode);
		background.setColor(style.backgroundColor);
		if (style.tint != null) {
			int width = Math.round(2 * view.getResources().getDisplayMetrics().density);
			background.setStroke(width, style.tint.getColorForState(view.getDrawableState(), style.tint.getDefaultColor()));
		}
		view.setBackground(background);
	}

	/**
	 * How a row's icon looks: its shape (a GradientDrawable shape, e.g. 1 for an oval), fill
	 * colour and tint.
	 */
	public static class TrackStyle {
		final int mode;
		final int backgroundColor;
		final ColorStateList tint;

		TrackStyle(Builder builder) {
			mode = builder.mode;
			backgroundColor = builder.backgroundColor;
			tint = builder.tint;
		}

		public static class Builder {
			public int mode;
			public int backgroundColor;
			private ColorStateList tint;

			public Builder tint(ColorStateList tint) {
				this.tint = tint;
				return this;
			}

			TrackStyle build() {
				return new TrackStyle(this);
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, TrackItem item);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick();
	}
}
