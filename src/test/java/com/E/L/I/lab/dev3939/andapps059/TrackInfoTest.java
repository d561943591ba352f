/*
 * Checks the track info dialog that a row's context menu opens on the Audio151839 and Audio151888
 * screens. It covers a bundled asset, a remote file, and the live stream with the station up and
 * down. Each test opens the screen through ServiceHost with the station as proxy, waiting until
 * the list holds its tracks, then long-presses a row and picks "Track info". It waits for the
 * progress dialog to give way to the info dialog and reads each row, with null meaning the row is
 * hidden. Tag values come from Robolectric's ShadowMediaMetadataRetriever, seeded per test.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Station station;
	private ServiceHost services;

	@Before
	public void setUp() throws Exception {
		station = new Station(0).start().useAsProxy();
		// Every source gets a 30 s duration so Robolectric's MediaPlayer can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		services = new ServiceHost();
	}

	@After
	public void tearDown() {
		services.destroy();
		station.stop();
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		// Waits until the list holds 4 tracks before going on.
		Activity activity = open(Audio151839.class, 4);
		long offset = activity.getAssets().openFd("Audio151839/playlist_615938_57219_151839/morning_tone.wav")
				.getStartOffset();
		// Keys every file descriptor by its start offset, so the key the app's retriever produces
		// for the asset's descriptor equals the one built below and the metadata added for it is
		// found.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog info = trackInfo(activity, 0);
		assertEquals("Morning Tone", row(info, R.id.title_text));
		assertEquals("Tone Band", row(info, R.id.artist_text));
		// No album tag was added, so the album row is expected hidden.
		assertNull(row(info, R.id.album_text));
		assertEquals("1999", row(info, R.id.year_text));
		assertNull(row(info, R.id.shoutcast_text));
		assertEquals("A bundled tone in A", row(info, R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		// Metadata for the remote file at row 2, keyed by its URL on the station's host with no
		// headers.
		DataSource source = DataSource.toDataSource("http://radio.example.net/audio/chime.wav", new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
		Dialog info = trackInfo(open(Audio151839.class, 4), 2);
		assertEquals("Chime", row(info, R.id.title_text));
		assertEquals("Bells", row(info, R.id.album_text));
		assertNull(row(info, R.id.artist_text));
		assertEquals("A chime from the station", row(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsStationStatus() throws Exception {
		Dialog info = trackInfo(open(Audio151839.class, 4), 3);
		// The title joins the stream's name and the station's current song with a blank line
		// between them; getSongTitle is read after the dialog, so this holds while both fall in
		// the same 60 s song slot.
		assertEquals("Example Radio Live\n\n" + station.getSongTitle(), row(info, R.id.title_text));
		// No test client holds /stream open, so the listener counts are 0; 32 and 64 are Station's
		// MAX_LISTENERS and BITRATE.
		assertEquals("Stream status: online\nCurrent listeners: 0 (0 unique)\nPeak listeners: 0\n"
				+ "Max listeners: 32\nBitrate: 64 kbps", row(info, R.id.shoutcast_text));
		assertNull(row(info, R.id.artist_text));
	}

	@Test
	public void liveStreamWithStationDownShowsTitleAndDescription() throws Exception {
		// With the station stopped, the status request fails, so the dialog shows only the title
		// and description and hides the status row.
		station.stop();
		Activity activity = open(Audio151839.class, 4);
		// Two passes check that the dialog opens again after OK has closed the first one.
		for (int i = 0; i < 2; i++) {
			Dialog info = trackInfo(activity, 3);
			assertEquals("Example Radio Live", row(info, R.id.title_text));
			assertNull(row(info, R.id.shoutcast_text));
			assertEquals("The station's live stream", row(info, R.id.description_text));
			((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs what the click posted to the main looper before isShowing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(info.isShowing());
		}
	}

	@Test
	public void closuresShowBundledTrackInfo() throws Exception {
		Dialog info = trackInfo(open(Audio151888.class, 2), 0);
		assertEquals("Station Jingle", row(info, R.id.title_text));
		assertNull(row(info, R.id.artist_text));
		assertEquals("A bundled jingle", row(info, R.id.description_text));
	}

	/**
	 * Runs ServiceHost in 20 ms slices, at most 250 times, until the adapter exists with at least
	 * the given number of items, then lays the window out at 480×800 so the rows exist as
	 * children. It asserts no count itself; a short list shows up later as a missing child.
	 */
	private Activity open(Class<? extends Activity> type, int tracks) throws Exception {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getItemCount() < tracks); i++) {
			services.run(20);
		}
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return activity;
	}

	// Long-presses the row, picks "Track info" in its context menu and waits for the track info dialog
	private static Dialog trackInfo(Activity activity, int position) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// position is a child index, which matches the track's place only because a fresh layout
		// starts at the top.
		assertTrue(list.getChildAt(position).performLongClick());
		// The context menu is a framework AlertDialog and the info dialog a support one, which is
		// how the wait below tells them apart.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", menu.getItemAtPosition(0).toString());
		menu.performItemClick(null, 0, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Up to 250 rounds of idling plus 20 ms sleeps, so the loaded info can be posted back and
		// shown.
		for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertNull(shadowOf(activity).getDialogById(3));
		return info;
	}

	// The row's text, or null when the row is hidden
	private static String row(Dialog dialog, int id) {
		TextView text = dialog.findViewById(id);
		// The id must exist in the dialog; otherwise text is null and this throws.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}
}
