/*
 * Plays a playlist through one MediaPlayer at a time and reports every change by local broadcast.
 * onStartCommand maps PLAY, PAUSE, STOP, PREVIOUS and NEXT onto play, skipTo and stop. startTrack
 * builds a fresh player and prepares it asynchronously, onPrepared seeks and starts it, and
 * onCompletion advances the playlist. setState mirrors each state into the playlist and broadcasts
 * it. startPosition, restoring and resumePosition decide where a started track begins. The static
 * instance and mainHandler let playlist managers on worker threads hand in reloaded playlists,
 * which adoptPlaylist takes on the main thread.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen gives it, one track after another, and tells the screens
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps059.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String NOTIFICATION_CHANNEL_AUDIO_PLAYER = "audio_player";

	/**
	 * Bound to the main looper, so the posted hooks touch the service's fields on the same thread
	 * as its callbacks.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	// The running service, for the playlist managers' hooks (main thread only)
	private static AudioService instance;

	// Position in ms at which the next track started by PLAY begins
	public int startPosition;
	// Set by STOP (or a seek while stopped): the next PLAY of that track resumes at resumePosition
	private boolean restoring;
	// Where the stopped track resumes, then where the track being prepared starts
	private int resumePosition;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * -1 means unknown, either before onPrepared or for a stream reporting no positive length.
	 */
	private int duration = -1;
	private int playerType;
	// A PLAY that waits for its playlist to be loaded
	private String pendingPlaylistId;
	/**
	 * The track to play once the pendingPlaylistId playlist arrives in adoptPlaylist.
	 */
	private int pendingTrackIndex;

	private LocalBroadcastManager localBroadcastManager;

	// The playlist managers call these on their worker thread: with a playlist they read,
	static void onPlaylistLoaded(final Playlist loaded) {
		// Hops to the main thread; if the service is gone by then (instance cleared in onDestroy),
		// the playlist is dropped.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.adoptPlaylist(loaded);
				}
			}
		});
	}

	// and with a playlist they expanded
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	PlaybackState getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	String getNowPlayingText() {
		return hasTrack() ? currentItem.title : getString(R.string.no_track);
	}

	int getCurrentPosition() {
		// -1 while stopped or preparing, when the player has no valid position to read.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return duration;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	boolean hasTrack() {
		return state != PlaybackState.Stopped && currentItem != null;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return hasTrack() && !currentItem.isLocalAsset();
	}

	void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			// Only a playing or paused player can seek; otherwise the position is kept for the
			// next start.
			player.seekTo(position);
		} else {
			// Example: a seek to 30000 while stopped sets restoring, so a later PLAY of the same
			// track starts at 30000 in onPrepared.
			resumePosition = position;
			restoring = true;
		}
		// Broadcast in both cases, so screens show the new position even before playback.
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO_PLAYER,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Keeps the previous player type when the intent has none; it is echoed in every state
		// broadcast.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Defers only when the caller can have the playlist loaded and the requested one
			// differs from the current one; otherwise it plays at once.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Started later through a PendingIntent: have the playlist loaded, then play (adoptPlaylist)
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load can't run, so nothing waits for it and the PLAY is dropped.
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (isPlaying()) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				skipTo(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				skipTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
			}
		}
		// NOT_STICKY: the system won't restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Streams with no positive duration get -1, which blocks the resume seek below.
		duration = mp.getDuration() > 0 ? mp.getDuration() : -1;
		if (resumePosition > 0 && duration != -1) {
			// Example: stopped at 42000 ms with restoring set, the same track prepares, seeks to
			// 42000 and then starts.
			mp.seekTo(resumePosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			// Advances for the end of a track and plays the result; playTrack stops when advance
			// gives no item.
			playTrack(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not also
		// called.
		return true;
	}

	// PLAY: resumes the paused track, or starts the track at that index unless it already plays
	private void play(int index) {
		if (playlist != null && index == -1) {
			// no current track: the first one
			index = 0;
		}
		// getItem may give null for an index outside the playlist, and then PLAY does nothing.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The selection moves even when the track is already playing.
		playlist.setCurrentIndex(index);
		// Same track and not stopped: a paused player resumes and a playing or preparing one is
		// left alone instead of restarting.
		if (!isStopped() && AudioItem.isSameItem(item, currentItem)) {
			if (isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(item);
	}

	// NEXT and PREVIOUS: play that track, or while stopped only move the selection to it
	private void skipTo(int index) {
		if (isStopped()) {
			// Re-sends the Stopped state, so screens refresh the selection without playback
			// starting.
			setState(PlaybackState.Stopped);
		} else {
			playTrack(index);
		}
	}

	// Starts the playlist's track at index from its beginning, or stops when there is none
	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// Clearing both makes the next track start from 0 and discards a saved resume position.
		startPosition = 0;
		restoring = false;
		if (item != null) {
			startTrack(item);
		} else {
			// No next track: playback ends and the service stops itself.
			releasePlayer();
			stop();
		}
	}

	private void startTrack(AudioItem item) {
		// Keeps a saved resumePosition only for a restore of the same track; any other start uses
		// startPosition.
		if (!restoring || !AudioItem.isSameItem(item, currentItem)) {
			resumePosition = startPosition;
		}
		// Both are one-shot and are cleared before the next start.
		startPosition = 0;
		restoring = false;
		releasePlayer();
		currentItem = item;
		// Unknown until onPrepared reports it.
		duration = -1;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isLocalAsset()) {
				// Assets live under the playlist's audioFolder; the player may use the descriptor
				// after setDataSource returns, so it is closed right away.
				AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// fail stops the service and reports the error, so no notification or Preparing state
			// follows.
			fail();
			return;
		}
		// Foreground before prepareAsync finishes keeps the service alive while the track loads.
		startForeground(R.id.audio_player_notification, buildNotification(item));
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
	}

	private void stop() {
		// Only a playing or paused player has a position worth saving.
		if (player != null && (isPlaying() || isPaused())) {
			resumePosition = player.getCurrentPosition();
			// Resume is armed only for a known duration and a position past 0, so live streams and
			// unstarted tracks start over.
			restoring = duration != -1 && resumePosition > 0;
		}
		releasePlayer();
		duration = -1;
		// A STOP also drops a PLAY still waiting for its playlist.
		pendingPlaylistId = null;
		stopForeground(true);
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	// The current track can't be played
	private void fail() {
		// The title is read first and put into the error message.
		String title = currentItem != null ? currentItem.title : "";
		// Released before stop, so stop saves no resume position for the failing track.
		releasePlayer();
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.error_unable_to_play_track, title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// Takes a new copy of its own playlist (or the one a waiting PLAY asked for), keeping the current track
	private void adoptPlaylist(Playlist loaded) {
		// Ignores null, empty or already current playlists, so a repeated callback changes
		// nothing.
		if (loaded == null || loaded == playlist || loaded.size() == 0) {
			return;
		}
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingTrackIndex);
		} else if (loaded.isSamePlaylist(playlist)) {
			if (currentItem != null) {
				// Finds the current track by equality, then by URI; if both fail the index set is
				// -1.
				int index = loaded.indexOf(currentItem);
				if (index == -1) {
					index = loaded.indexOfUri(currentItem.uri);
				}
				loaded.setCurrentIndex(index);
			}
			// The new copy takes over the user's repeat and shuffle choices and the live playback
			// state.
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			loaded.playbackState = state;
			playlist = loaded;
		}
	}

	private Notification buildNotification(AudioItem item) {
		// The playlist id is used as the class name of the activity that a tap on the notification
		// opens.
		Intent intent = new Intent().setClassName(this, playlist.id);
		intent.putExtra("fromNotification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT: each notification reuses one PendingIntent
		// whose extras are replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_PLAYER)
				.setContentTitle(item.title)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so its holders see the state without the service.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	private void broadcast(Intent intent) {
		// DEFAULT category is added to every broadcast this service sends, so receivers filtering
		// on it receive them.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}
}
