package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Audio151850 is left out here and tested on its own through its launcher entry.
	 */
	private static final List<Class<? extends AndromoActivity>> SCREENS =
			Arrays.asList(Audio151839.class, Audio151888.class, Audio151890.class);
	// A row per screen and what sharing it sends: a remote file with its URL, a bundled one without
	private static final int[] SHARE_ROWS = {2, 0, 2};
	/**
	 * Matches SHARE_ROWS index by index.
	 */
	private static final String[] SHARED = {"Listening to Chime http://radio.example.net/audio/chime.wav",
			"Listening to Station Jingle", "Listening to Gong http://radio.example.net/audio/gong.wav"};
	private Station station;
	private ServiceHost services;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		station = new Station(0).start().useAsProxy();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		services = new ServiceHost();
	}

	@After
	public void tearDown() {
		closeScreensAndServices();
		station.stop();
	}

	private void closeScreens() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

	private void closeScreensAndServices() {
		closeScreens();
		services.destroy();
	}

	// Opens the screen and waits (up to 5 s) for its rows
	private <T extends AndromoActivity> T open(Class<T> type, Intent intent) throws Exception {
		// A null intent opens the screen as a plain start; waits up to 50 rounds of 100 ms until
		// the list has rows.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
			services.run(100);
		}
		return controller.get();
	}

	private AndromoActivity open(Class<? extends AndromoActivity> type) throws Exception {
		return open(type, null);
	}

	private static String rowTitle(AndromoActivity a, int row) {
		// Reads the adapter's item, so it works for rows that are not laid out as well.
		return ((AudioItem) ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row)).title;
	}

	// The tracks in play order
	private static List<String> titles(AndromoActivity a) {
		List<String> titles = new ArrayList<>();
		for (int row = 0; row < ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount(); row++) {
			titles.add(rowTitle(a, row));
		}
		return titles;
	}

	// What the rows show
	private static List<String> shownTitles(AndromoActivity a) {
		RecyclerView list = a.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int row = 0; row < list.getChildCount(); row++) {
			// Reads the title text bound into each row view on screen, which may differ from the
			// adapter order if the two fall out of step.
			titles.add(((AudioListAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(row))).binding.titleText.getText().toString());
		}
		return titles;
	}

	// Taps the row and waits (up to 5 s) for the service to play the track it shows
	private void tapAndExpectPlaying(AndromoActivity a, int row) throws Exception {
		// The shown title is read before the click, because playing may change the rows.
		String shown = shownTitles(a).get(row);
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
		AudioService service = services.get(AudioService.class);
		// Waits until the service is playing and its current item is the tapped title, up to 50
		// rounds of 100 ms.
		for (int i = 0; i < 50 && !(service.isPlaying() && shown.equals(service.getCurrentItem().title)); i++) {
			services.run(100);
		}
		assertTrue(service.isPlaying());
		assertEquals(shown, service.getCurrentItem().title);
	}

	private static int res(AndromoActivity a, String name, String type) {
		return a.getResources().getIdentifier(name, type, a.getPackageName());
	}

	private static int tint(AndromoActivity a, int id) {
		// Reads the color of the PorterDuff filter on the image; the cast fails if another kind of
		// filter is set.
		return ((PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter()).getColor();
	}

	private static String toastAfterClick(AndromoActivity a, int id) {
		// Reset first so a toast left from an earlier step is not taken for this click's toast.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean checked(AndromoActivity a, int id) {
		Menu menu = shadowOf(a).getOptionsMenu();
		// Runs onPrepareOptionsMenu so the checked items reflect the current modes before one is
		// read.
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	@Test
	public void screenOpensWithTitleAndTintedControls() throws Exception {
		for (Class<? extends AndromoActivity> type : SCREENS) {
			AndromoActivity a = open(type);
			String name = type.getSimpleName();
			assertEquals(a.getString(res(a, name + "_activity_title", "string")), a.getSupportActionBar().getTitle().toString());
			assertEquals(a.getResources().getStringArray(res(a, name + "_track_titles", "array"))[0], shownTitles(a).get(0));
			assertEquals(Color.WHITE, tint(a, R.id.play));
			int off = tint(a, R.id.indicator_shuffle);
			// With shuffle off, its icon is white with alpha below 255, i.e. dimmed next to the
			// fully white play button.
			assertTrue(Color.alpha(off) < 255 && (off & 0xFFFFFF) == 0xFFFFFF);
		}
	}

	@Test
	public void upOnlyWhereParentIsReachable() throws Exception {
		for (Class<? extends AndromoActivity> type : SCREENS) {
			AndromoActivity a = open(type);
			boolean up = (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
			// Only Audio151839 lacks an up button; the other screens go up to Audio151839 and
			// finish themselves.
			assertEquals(type.getSimpleName(), type != Audio151839.class, up);
			if (up) {
				assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
				assertEquals(Audio151839.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
				assertTrue(a.isFinishing());
			}
		}
	}

	@Test
	public void longPressOpensTrackMenuWhoseShareSendsTheTitle() throws Exception {
		for (int s = 0; s < SCREENS.size(); s++) {
			AndromoActivity a = open(SCREENS.get(s));
			// performLongClick returns true only when the long press is handled, here by opening
			// the track menu.
			assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(SHARE_ROWS[s]).performLongClick());
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(rowTitle(a, SHARE_ROWS[s]), menu.getTitle().toString());
			assertEquals(2, menu.getAdapter().getCount());
			assertEquals("Track info", menu.getAdapter().getItem(0).toString());
			assertEquals("Share", menu.getAdapter().getItem(1).toString());
			// Item 1 is Share, which starts an ACTION_SEND intent carrying the text.
			menu.clickOnItem(1);
			assertEquals(SHARED[s], sentText(a));
		}
	}

	@Test
	public void shareMenuSendsTheTrackPlaying() throws Exception {
		for (int s = 0; s < SCREENS.size(); s++) {
			AndromoActivity a = open(SCREENS.get(s));
			tapAndExpectPlaying(a, SHARE_ROWS[s]);
			// Share from the options menu sends the playing track, with the same text as sharing
			// from the row's menu.
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
			assertEquals(SHARED[s], sentText(a));
		}
	}

	@Test
	public void reopeningWhilePlayingKeepsTheTrackPlaying() throws Exception {
		for (Class<? extends AndromoActivity> type : SCREENS) {
			tapAndExpectPlaying(open(type), 1);
			AudioItem playing = services.get(AudioService.class).getCurrentItem();
			// Closes only the screens; the service keeps playing, and the reopened screen must not
			// restart or change the track.
			closeScreens();
			open(type);
			services.run(300);
			assertTrue(services.get(AudioService.class).isPlaying());
			assertEquals(playing.title, services.get(AudioService.class).getCurrentItem().title);
		}
	}

	private static String sentText(AndromoActivity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next one
		// started.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shuffleButtonTogglesAndTheMenuFollows() throws Exception {
		for (Class<? extends AndromoActivity> type : SCREENS) {
			AndromoActivity a = open(type);
			List<String> listed = titles(a);
			int off = tint(a, R.id.indicator_shuffle);
			assertTrue(checked(a, R.id.shuffle_mode_off));
			assertEquals("Shuffle is on", toastAfterClick(a, R.id.indicator_shuffle));
			services.run(100);
			// Shuffle reorders the adapter's list, and the shown rows follow the new order.
			assertNotEquals(listed, titles(a));
			assertEquals(titles(a), shownTitles(a));
			tapAndExpectPlaying(a, 1);
			assertTrue(checked(a, R.id.shuffle_mode_on));
			// Once shuffle is on its icon takes the same tint as the play button.
			assertEquals(tint(a, R.id.play), tint(a, R.id.indicator_shuffle));
			assertEquals("Shuffle is off", toastAfterClick(a, R.id.indicator_shuffle));
			assertTrue(checked(a, R.id.shuffle_mode_off));
			assertEquals(off, tint(a, R.id.indicator_shuffle));
		}
	}

	@Test
	public void repeatButtonCyclesAndModesHoldAfterReopening() throws Exception {
		for (Class<? extends AndromoActivity> type : SCREENS) {
			AndromoActivity a = open(type);
			List<String> listed = titles(a);
			assertEquals("Repeating current song", toastAfterClick(a, R.id.indicator_repeat));
			assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a));
			assertTrue(checked(a, R.id.repeat_mode_single));
			assertEquals("Repeating all songs", toastAfterClick(a, R.id.indicator_repeat));
			assertEquals(R.drawable.ic_repeat_black_24dp, icon(a));
			assertTrue(checked(a, R.id.repeat_mode_all));
			assertEquals("Repeat is off", toastAfterClick(a, R.id.indicator_repeat));
			assertTrue(checked(a, R.id.repeat_mode_off));
			// A fourth tap brings repeat back to one-track, and shuffle is then turned on, so both
			// modes differ from the defaults before reopening.
			toastAfterClick(a, R.id.indicator_repeat);
			a.findViewById(R.id.indicator_shuffle).performClick();
			// reopened with a new player service: the kept shuffle mode plays in a new order
			closeScreensAndServices();
			services = new ServiceHost();
			AndromoActivity again = open(type);
			assertTrue(checked(again, R.id.repeat_mode_single));
			assertTrue(checked(again, R.id.shuffle_mode_on));
			// The new service uses the kept shuffle mode and plays in a shuffled order again.
			assertNotEquals(listed, titles(again));
			assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again));
			// Turns shuffle off and taps repeat twice (one-track to all, then off), so the next
			// screen in the loop starts with the default modes.
			again.findViewById(R.id.indicator_shuffle).performClick();
			toastAfterClick(again, R.id.indicator_repeat);
			toastAfterClick(again, R.id.indicator_repeat);
		}
	}

	private static int icon(AndromoActivity a) {
		// Robolectric records the resource id a drawable was created from, which identifies the
		// repeat icon shown.
		return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void goToCurrentTrackShowsItsToast() throws Exception {
		for (Class<? extends AndromoActivity> type : SCREENS) {
			AndromoActivity a = open(type);
			ShadowToast.reset();
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
			// Nothing is playing right after opening, so this item only shows a toast.
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void audio151850OpensFromItsLauncherEntryAndPlays() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> launchers = new ArrayList<>();
		Intent entry = null;
		// Collects every launcher activity of the app; Audio151850 is opened with the launcher
		// intent that resolved to it.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			launchers.add(info.activityInfo.name);
			if (info.activityInfo.name.endsWith("Audio151850")) {
				entry = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		Collections.sort(launchers);
		// All four screens are launcher entries, compared sorted by class name.
		assertEquals(Arrays.asList(Audio151839.class.getName(), Audio151850.class.getName(),
				Audio151888.class.getName(), Audio151890.class.getName()), launchers);
		AndromoActivity a = open(Audio151850.class, entry);
		assertEquals("Audio 151850", a.getSupportActionBar().getTitle().toString());
		assertEquals("Low Bell", rowTitle(a, 0));
		assertEquals("High Bell", rowTitle(a, 1));
		tapAndExpectPlaying(a, 1);
	}
}
