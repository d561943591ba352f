/*
 * Opens the chosen screen with the station serving as HTTP proxy and ServiceHost running its
 * services. It gives the playlist manager 3 s to load, then lays the window out at a fixed
 * 480×800. It prints the action bar title, the text of each laid-out row and the controls, then
 * draws the same window into a bitmap of that size.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import station.Station;

/**
 * The start example: opens one screen (-Dscreen=Audio151839, the default, Audio151850,
 * Audio151888 or Audio151890) in Robolectric with the station stand-in running, prints what it
 * shows and writes a screenshot to target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		Station station = new Station(0).start().useAsProxy();
		// Robolectric's MediaPlayer plays nothing: it needs to be told each source's duration
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		String screen = System.getProperty("screen", "Audio151839");
		// An unknown name throws ClassNotFoundException, and a class that is not an Activity
		// throws ClassCastException from asSubclass.
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		// Created before the activity so that AudioService's binder is already registered when the
		// screen binds it during setup.
		ServiceHost services = new ServiceHost();
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// Lets the playlist manager load or expand the playlist through the station
		services.run(3000);
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at the bitmap's size places the rows, so getChildCount counts
		// what fits in 800 px and the screenshot matches.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);

		// Assumes every screen is an AppCompatActivity; any other kind fails this cast.
		System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows laid out as children are printed, so tracks below the fold are left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  track " + (i + 1) + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + screen + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getPath());
		services.destroy();
		station.stop();
	}

	/**
	 * Walks the view tree depth first: a TextView gives its text, a group joins its children's
	 * non-empty texts with " | ", and any other view gives "". For example, a row holding an
	 * image, a TextView "Gong" and an empty TextView gives "Gong".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				if (child.length() > 0) {
					s.append(s.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return s.toString();
	}
}
