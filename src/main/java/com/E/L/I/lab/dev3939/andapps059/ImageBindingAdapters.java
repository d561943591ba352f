package com.E.L.I.lab.dev3939.andapps059;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Binding adapters for images.
 */
public class ImageBindingAdapters {

	// Sets the image, or clears it when the drawable is null.
	public static void setDrawable(ImageView view, Drawable drawable) {
		view.setImageDrawable(drawable);
	}
}
