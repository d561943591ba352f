/*
 * Robolectric tests of AudioService playback: two through the Audio151839 screen, and two that
 * call the service directly. setUp clears LocalBroadcastManager's static instance so each test
 * gets a fresh one. It also makes ShadowMediaPlayer report every source as 30000 ms long with no
 * preparation delay. open() starts the service through ServiceHost, then the screen. The other
 * tests build the service alone and feed it playlists made by playlist(). Time moves only through
 * idleFor on the main looper or host.run, so positions and timers are checked at chosen points.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String X = "com.E.L.I.lab.dev3939.andapps059.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private ActivityController<Audio151839> screen;
	private Audio151839 activity;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		// Set through reflection because the field is private and static. Without this, the
		// receivers of earlier tests would stay registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		if (host != null) {
			host.destroy();
		}
	}

	@Test
	public void tapPlaysAndControlsDriveTheTrack() throws Exception {
		open();
		// Nothing is stored in the preferences, so the default STREAM applies.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
		tapRow(1);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// 2100 ms of looper time moves the position to about 2000 ms, shown as "0:02". The seekbar
		// must be within 200 ms of that.
		idleFor(2100);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 200);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Evening Tone", notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification's content intent reopens this screen with fromNotification set to true.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio151839.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Tone",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After 600 ms in pause, the current-time label is hidden. Pressing play shows it again.
		idleFor(600);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		int pausedAt = service.getCurrentPosition();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// Resuming keeps the position within 100 ms of where the pause left it.
		assertEquals(pausedAt, service.getCurrentPosition(), 100);

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Acts as if the user dragged the seekbar to 10000 ms, so the service seeks there and the
		// label shows "0:10".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
		host.run(100);
		assertEquals(10000, service.getCurrentPosition(), 100);
		assertEquals("0:10", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Chime", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void stopClearsTitleAndFailuresShowTheError() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run(100);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shadowOf(service).isForegroundStopped());
		// while not playing, next and previous only move the selection
		int index = service.getPlaylist().getCurrentIndex();
		// The service stays stopped while next and prev step the current index by one and back.
		click(R.id.next);
		assertEquals(index + 1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isStopped());

		// Makes chime.wav fail to load, so tapping row 2 leaves the service stopped and shows the
		// error text in the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.net/audio/chime.wav"),
				new IOException("unreachable"));
		tapRow(2);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Chime", text(R.id.track_title));
	}

	@Test
	public void trackEndMovesOnAsRepeatSays() throws Exception {
		service = Robolectric.buildService(AudioService.class).create().get();
		Playlist playlist = playlist("Audio151839");
		service.setPlaylist(playlist);
		// With the default repeat mode, the end of track 0 moves on to track 1 and keeps playing.
		// The end of track 3 stops playback.
		play(0);
		end();
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		play(3);
		end();
		assertTrue(service.isStopped());

		// ONE_TRACK replays the same track from the start (under 1000 ms). ALL_TRACKS wraps from
		// track 3 back to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		end();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 1000);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(3);
		end();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void playlistHooksHandTheServiceNewCopies() throws Exception {
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist("Audio151839"));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		Playlist copy = playlist("Audio151839");
		// A loaded copy with the same id replaces the service's playlist and takes over the index,
		// repeat mode and playback state. The expanded playlist with id Audio151888 is not taken.
		AudioService.onPlaylistLoaded(copy);
		AudioService.onPlaylistExpanded(playlist("Audio151888"));
		idleFor(0);
		assertSame(copy, service.getPlaylist());
		assertEquals(1, copy.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);

		// a PLAY for another screen's playlist waits for that playlist to be loaded
		Intent load = new Intent("load", null, app, Audio151888_PlaylistManager.class);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", 2)
				.putExtra(X + "PLAYLIST_ID", "Audio151888")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
		// The service starts the pending load intent. Once the other playlist arrives through
		// onPlaylistLoaded, it becomes current at index 2 and plays.
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		Playlist other = playlist("Audio151888");
		AudioService.onPlaylistLoaded(other);
		idleFor(0);
		assertSame(other, service.getPlaylist());
		assertEquals(2, other.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	private void open() throws Exception {
		host = new ServiceHost();
		service = host.get(AudioService.class);
		screen = Robolectric.buildActivity(Audio151839.class).setup();
		activity = screen.get();
		host.run(100);
	}

	private Playlist playlist(String id) {
		// Every id gets the same Audio151839 resource arrays, so playlists for different ids
		// differ only in their id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null).withResources(app,
				R.array.Audio151839_track_files, R.array.Audio151839_track_titles,
				R.array.Audio151839_track_descriptions, R.array.Audio151839_track_types);
		expander.path = "Audio151839/playlist_615938_57219_151839";
		return expander.build();
	}

	private void play(int index) {
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", index), 0, 1);
		idleFor(0);
	}

	// Plays the current track to its end
	private void end() {
		// Seeks to 100 ms before the 30000 ms end. The 200 ms idle then runs past the end, so
		// completion is handled.
		service.seekTo(29900);
		idleFor(200);
	}

	private void tapRow(int position) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Clicks the row's item view, as a user tap would, then lets the service react.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.run(100);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.run(100);
	}

	private void idleFor(long millis) {
		// Runs the main looper's tasks that are due within the given time. idleFor(0) runs only
		// those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
