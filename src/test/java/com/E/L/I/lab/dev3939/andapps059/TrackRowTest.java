/*
 * Checks Audio151890's data-bound track rows: titles, text contrast, and the current-track
 * highlight once a click makes AudioService play. It also checks the context menu from a long
 * click, and unit-tests the ColorUtils and ThemeUtils colour helpers. setUp clears static state an
 * earlier test could leave behind: the playlist manager's current playlist and
 * LocalBroadcastManager's singleton. Only the row test creates a ServiceHost, so tearDown checks
 * it for null.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import com.E.L.I.lab.dev3939.andapps059.bindings.TrackItemBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class TrackRowTest {
	private Station station;
	private ServiceHost services;

	@Before
	public void setUp() throws Exception {
		station = new Station(0).start().useAsProxy();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// The screen then has no playlist held from an earlier test and loads its own.
		Audio151890_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@After
	public void tearDown() {
		if (services != null) {
			services.destroy();
		}
		station.stop();
	}

	@Test
	public void rowsShowTitlesAndPlayAndOpenTheContextMenu() throws Exception {
		services = new ServiceHost();
		Audio151890 activity = Robolectric.buildActivity(Audio151890.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// layout always returns true, so each poll re-lays out the screen and rows appear as the
		// adapter fills, until there are three.
		await(() -> layout(activity) && list.getChildCount() == 3);
		View row = list.getChildAt(1);
		TrackItemBinding binding = DataBindingUtil.getBinding(row);
		assertNotNull(binding);
		assertEquals("Bright Chime", binding.titleText.getText().toString());
		// If the row has no plain colour background, the theme's colorBackground stands for what
		// shows through.
		assertReadable(binding, ThemeUtils.getAttrColor(activity, android.R.attr.colorBackground));
		assertNotNull(binding.divider.getBackground());

		assertTrue(row.performClick());
		AudioService audioService = services.get(AudioService.class);
		await(() -> audioService.isPlaying() && audioService.getNowPlayingText().equals("Bright Chime"));
		// RecyclerView applies pending adapter changes on layout, so the children read below show
		// the new current track.
		layout(activity);
		assertEquals("Bright Chime", audioService.getCurrentItem().title);
		// The current track is set apart: its own background, title colour and icon
		TrackItemBinding current = DataBindingUtil.getBinding(list.getChildAt(1));
		TrackItemBinding other = DataBindingUtil.getBinding(list.getChildAt(0));
		int primary = ThemeUtils.getAttrColor(activity, R.attr.colorPrimary);
		// Only the current row takes colorPrimary as its background and the accent colour as its
		// thumbnail, and its title must stay readable on that primary.
		assertEquals(primary, ((ColorDrawable) current.rootLayout.getBackground()).getColor());
		assertNotEquals(current.titleText.getCurrentTextColor(), other.titleText.getCurrentTextColor());
		assertReadable(current, primary);
		int accent = ThemeUtils.getAttrColor(activity, R.attr.colorAccent);
		assertEquals(accent, ((ColorDrawable) current.thumbnail.getDrawable()).getColor());
		assertNotEquals(accent, ((ColorDrawable) other.thumbnail.getDrawable()).getColor());
		assertNotNull(other.thumbnail.getBackground());

		// the row's own long-click listener, the binding's, opens the menu
		View last = list.getChildAt(2);
		assertTrue(shadowOf(last).getOnLongClickListener().onLongClick(last));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Gong", shadowOf(menu).getTitle().toString());
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("Track info", items.getItem(0).toString());
		assertEquals("Share", items.getItem(1).toString());
	}

	@Test
	public void colourRules() {
		Context context = RuntimeEnvironment.getApplication();
		// 0xFF1565C0, a deep blue, counts as dark; yellow counts as light.
		assertTrue(ColorUtils.isDark(Color.BLACK));
		assertTrue(ColorUtils.isDark(0xFF1565C0));
		assertFalse(ColorUtils.isDark(Color.WHITE));
		assertFalse(ColorUtils.isDark(Color.YELLOW));
		// applyAlpha replaces the alpha byte whatever it was: 0xFF becomes 0x80 and 0x10 becomes
		// 0xDE, with RGB kept.
		assertEquals(0x80123456, ColorUtils.applyAlpha(0xFF123456, 0x80));
		assertEquals(0xDE123456, ColorUtils.applyAlpha(0x10123456, 0xDE));
		ColorStateList states = ColorUtils.createStateList(Color.RED, Color.GRAY);
		// The enabled state gets the first colour, and an empty state set, meaning not enabled,
		// gets the second.
		assertEquals(Color.RED, states.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
		assertEquals(Color.GRAY, states.getColorForState(new int[0], 0));

		// A colour of 0 gives null.
		assertNull(ThemeUtils.textColorStateList(context, 0, 0.3f));
		// With a colour given, a null context is accepted.
		ColorStateList text = ThemeUtils.textColorStateList(null, Color.WHITE, 0.3f);
		assertEquals(Color.WHITE, text.getDefaultColor());
		// The disabled colour is white at alpha 0.3 × 255 = 76.5, which must come out as 77, that
		// is 0x4D.
		assertEquals(0x4DFFFFFF, text.getColorForState(new int[0], 0));
	}

	// The title reads well over the row: WCAG's 4.5:1 for text
	private static void assertReadable(TrackItemBinding row, int fallback) {
		Drawable background = row.rootLayout.getBackground();
		// Only a plain colour background can be read; any other drawable falls back.
		int bg = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : fallback;
		double contrast = android.support.v4.graphics.ColorUtils.calculateContrast(
				row.titleText.getCurrentTextColor(), bg);
		// The message shows the measured ratio when it is too low.
		assertTrue("contrast " + contrast, contrast >= 4.5);
	}

	/**
	 * Up to 100 rounds of services.run(50), so about 5 s or more, then asserts the condition.
	 */
	private void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			services.run(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns true so it can sit inside an && condition.
	 */
	private static boolean layout(Audio151890 activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return true;
	}
}
