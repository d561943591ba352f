/*
 * Shows one playlist of audio tracks, keeps it in step with a bound AudioService, and mirrors
 * playback in a control bar with play, pause, skip, shuffle, repeat, a seek bar and a blinking
 * time label. onCreate either builds the playlist at once from resource arrays or asks the
 * Audio151888_PlaylistManager service to load or expand it, and the result comes back through
 * local broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers the
 * receivers, and onStop undoes both. onServiceConnected reconciles the activity's playlist with
 * the service's playlist and may start auto-play. The track context menu drives the track-info
 * dialogs, set-as-sound requests behind a chain of permission prompts, sharing, and the cache
 * service, with pendingRequestCode and pendingTrackIndex carrying a request across those prompts.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control-bar buttons and as row and context-menu listener for
 * AudioListAdapter. State is held in fields shared by the lifecycle callbacks, the two service
 * connections and the broadcast receivers.
 */
public class Audio151888 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;
	/**
	 * Shared checker that isParentReachable queries with the string "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Starts at -1 as a "not resolved" marker; onCreate replaces it from AppLabel.getSourceId, and
	 * the share paths pass it to AppLabel.getFallbackText when no track text is available.
	 */
	int stationId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Together with pendingTrackIndex, remembers a set-as-sound request (codes 1 to 3 for
	 * ringtone, notification and alarm) while permission dialogs or the system settings screen are
	 * open; -1 in either field means no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences before the service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the active controls; applyToolbarColor replaces it with the theme's or the toolbar
	 * swatch's foreground colour.
	 */
	private int defaultColor = 0xdfffffff;
	/**
	 * Dimmer tint used for shuffle and repeat while they are off; applyToolbarColor derives it
	 * from defaultColor.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true only once the connection is live, while bindingStarted turns true as
	 * soon as bindService is called, so onStart does not bind a second time during the gap and
	 * onStop unbinds only a binding it started.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * These flags gate the context-menu entries; no shown code reassigns them, so with these
	 * values only the track-info and share entries are added.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when the track list has to be expanded by the playlist manager service; that makes
	 * onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist; onCreate sets it
	 * only on a fresh launch that did not come from the notification.
	 */
	private boolean autoPlayPending;
	private int toolbarColor;
	private int rotation = -1;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;
	private AudioService audioService;
	/**
	 * Connection to AudioService; its callbacks run on the main thread, so they may touch views
	 * directly.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; the later steps check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Redraws the controls right away so they match the service before the playlists are
			// reconciled.
			refreshPlayerUi();
			// A paused service on this playlist makes the time label blink.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startStatusBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a non-empty copy of the same playlist, the
					// activity adopts the service's instance so its current index and order match
					// playback, and the adapter is switched to that instance.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestoring(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestoring(false);
				}
				boolean currentMatchesThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play may start only when the service is stopped, or is paused on a
				// different playlist, so it never interrupts a track that is playing. Example:
				// service playing another list gives isStopped false and isPaused false, so
				// mayAutoPlay is false.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentMatchesThis);
				// A track index from the launch intent takes priority over autoPlayPending. Both
				// are cleared whether or not playback started, so refreshList will not try again.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat icons are set after the service exists because getShuffleMode and
			// getRepeatMode can fall back to it.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService cacheService;
	/**
	 * Connection to AudioCacheService; while it is connected the context-menu actions call the
	 * service directly instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Selects the cache file first, then asks the service to load the named activity cache
			// file through loadIfNotFound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotFound("Audio151888_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the listener that depended on the cache service.
			trackInfoTask = null;
		}
	};
	private CacheSyncTask cacheTask;
	private CacheStatusListener trackInfoTask;
	private boolean blinkVisible = false;
	/**
	 * Each tick of the ticker toggles the time label between visible and invisible; blinkVisible
	 * flips after each call, so the two states alternate.
	 */
	private BlinkTicker blinker = new BlinkTicker(new Runnable() {
		@Override
		public final void run() {
			if (blinkView != null) {
				blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The current-time label, found lazily by setCurrentTimeText; the blinker toggles this same
	 * view.
	 */
	private TextView blinkView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there;
	 * showTrackInfo relies on this for dialog work.
	 */
	private final Handler handler = new android.os.Handler();
	/**
	 * Polls the playback position once a second. It reposts itself only while the service reports
	 * playing, so the loop ends on pause or stop, and it stops once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// The service reports -1 when there is no position; the seek bar is given -1,
					// which ProgressBar clamps to its minimum, and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * True while the track-info dialog (id 2) is on screen; it is saved so onPrepareDialog refills
	 * the dialog after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, saved on rotation and reapplied when the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the contents of the track-info dialog: applyTrackInfo fills them,
	 * onPrepareDialog shows them, and the instance state keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched while progress dialog 3 is up; it is saved as a
	 * Parcelable so onCreate can tell that a fetch was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * Background task for that fetch; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	MetadataTask pendingTask;
	/**
	 * URI compared by isNewHtml; when a live stream's URI equals it, dialog 3 skips the metadata
	 * fetch and shows empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the AutoPlayTrack launch extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio151888_activity_title);
		// The control bar is inflated from a stub; with an inflated id of NO_ID the inflated root
		// keeps whatever id its own layout gives it.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = AppLabel.getSourceId(Audio151888.this);
		}
		// Becomes true when a track-info fetch was running at save time; it later forces an
		// immediate playlist reload.
		boolean isShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem savedItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrack = savedItem;
			if (savedItem != null) {
				isShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved control-bar title, which the view would otherwise lose on
			// rotation.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// A spinner that was requested before the menu existed is replayed by
			// onCreateOptionsMenu.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean launchedFromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Fresh launches auto-play track 0; a restore after rotation, or a launch from the
		// playback notification, does not.
		autoPlayPending = savedInstanceState == null && !launchedFromNotification;
		// When the manager service is idle, the resource arrays decide whether the list needs
		// expanding. If it does, the saved JSON is loaded with a maximum age of 86400000 ms (24
		// hours), or 0 when the track-info dialog was showing or being fetched.
		if (!Audio151888_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandRequired(this, R.array.Audio151888_track_types, R.array.Audio151888_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = showingTrackInfo || isShowingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that needs no expansion is built directly from the resource arrays with
				// the persisted shuffle and repeat modes; its id is set to the class name, and the
				// list is shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio151888/playlist_615938_57219_151888";
				Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio151888_track_files, R.array.Audio151888_track_titles, R.array.Audio151888_track_descriptions, R.array.Audio151888_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is already loading or expanding, no second request is sent,
			// because its broadcast will deliver the playlist. A restore keeps the flags saved in
			// the instance state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandRequired(this, R.array.Audio151888_track_types, R.array.Audio151888_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only for an expansion, not for a plain load.
			if (Audio151888_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take the colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Asks the manager service to load Audio151888_playlist.json. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.LOAD", null, this, Audio151888_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", "Audio151888_playlist.json");
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears the pending state.
				// removeDialog discards the managed dialog so the next showDialog(3) builds a
				// fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						// Closing the dialog clears the flag, so it is neither refilled nor
						// restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The same click listener serves both buttons, so callers tell the choice apart by the button
	 * constant; back or outside-tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = alertDialogBuilder
				.setMessage(s)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView title = trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							// An empty or null title shows the no-title placeholder instead.
							title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = trackInfoView.findViewById(R.id.artist_text);
						// Each optional section's heading, divider line and text are shown
						// together when the value is non-empty, and hidden together with GONE
						// otherwise, so no blank block is left.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the new text has been
									// laid out; scrolling earlier would be limited by the old
									// content height.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
				break;
			}
			case 3: {
				if (pendingTrack != null) {
					final AudioItem audioItem = pendingTrack;
					// Live streams get server metadata through MetadataFetchTask unless isNewHtml
					// says the URI is the one stored in lastBadHtml; in that case the dialog opens
					// at once with empty metadata.
					if (audioItem.streamType.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrack = audioItem;
							Audio151888StreamInfoListener fetchListener = new Audio151888StreamInfoListener(this, audioItem);
							MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
							pendingTask = fetchTask;
							fetchTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						pendingTrack = audioItem;
						Audio151888TrackInfoListener listener = new Audio151888TrackInfoListener(this, audioItem);
						// Packaged assets are opened relative to the playlist's audio folder.
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses "a.mp3" unchanged.
						if (audioItem.isLocalAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String path = audioItem.uri;
								String audioFolder = playlist.audioFolder;
								String assetPath = audioFolder == null || "".equals(audioFolder) ? path : audioFolder + "/" + path;
								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio151888BasicTrackInfo(this, audioItem));
								}
							}
						} else {
							// Other files have their tags read by FileMetadataTask from the item's
							// URI.
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							pendingTask = fileTask;
							fileTask.execute(new String[]{audioItem.uri});
						}
					}
					break;
				}
				// With no pending track, for example after the fetch was cancelled, a runnable
				// that reports no track info is posted.
				if (handler != null) {
					handler.post(new Audio151888NoTrackInfo(this));
				}
				break;
			}
		}
	}

	/**
	 * Returns false for null and for the URI stored in lastBadHtml, and true for any other string.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Called by the fetch listeners when a result is ready. The pending fields are cleared at
	 * once, and the dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Order matters here: the progress dialog is removed, the fields are filled,
					// and showingTrackInfo is set before showDialog, because onPrepareDialog fills
					// the views only while that flag is true.
					removeDialog(3);
					applyTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Without usable metadata the title is just the item title. With metadata, a non-empty song
	 * title is added after a blank line, and the online state and listener counts go into the
	 * trackInfoShoutcast field as one line each. Artist, album and year are cleared so their
	 * sections hide.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String eol = System.getProperty("line.separator");
		String trackDescription = "";
		// StreamMetadata.empty() is compared by reference, so that shared instance counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			trackDescription = getString(metadata.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
		}
		trackInfoShoutcast = trackDescription;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * controlColor -1 means "take the toolbar theme's foreground colour"; if the theme attribute
	 * is unset, defaultColor keeps its previous value.
	 */
	private void applyToolbarColor(int controlColor) {
		if (controlColor == -1) {
			int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeById(this, themeId));
				defaultColor = color;
			}
		} else {
			defaultColor = controlColor;
		}
		// inactiveColor starts equal to defaultColor and is blended against the theme only when a
		// toolbar theme exists.
		inactiveColor = defaultColor;
		int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemeById(this, themeId), defaultColor);
		}
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon later apply the
		// tint that matches each mode.
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultColor);
		}
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			int viewId = clickedView.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service and starts it at the
					// playlist's current index, or 0 with no playlist, even if the service was on
					// another list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio151888");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next drive the service only when it is on this playlist; otherwise
				// they just move the local cursor and redraw the list, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = com.E.L.I.lab.dev3939.andapps059.PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
			// playerConnection.
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.audio.action.START", null, this, com.E.L.I.lab.dev3939.andapps059.AudioService.class);
			startIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
			bindService(startIntent,  playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the connection completes this draws whatever state the current service reference
		// gives; onServiceConnected redraws once the service arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stores the list scroll position and playback state on every pause, so refreshList can
		// scroll back to it later.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio151888_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (bindingStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached view fields are cleared so later calls look the views up again; a null
		// trackTitleView also lets refreshPlayerUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		if (pendingTrack != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the superclass's three-argument overload with the inflater and the populated menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * True only when both the service and the local playlist exist and the service's playlist
	 * counts as the same list by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
		}
		return playingThisPlaylist;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Refresh stores the list position first and then re-expands the playlist through
				// the manager service, which also starts the spinner.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio151888");
				handled = true;
				break;
			}
			case R.id.share: {
				String trackTitleShort = "";
				// Share text prefers the service's now-playing text, skipping the "no track"
				// placeholder, plus the current item's public URI. Example: "Listening to X"
				// followed by a space and the URI. Without a service track it falls back to the
				// local current item, and finally to the station label.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackTitleShort = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasPublicUri()) {
						if (trackTitleShort.length() > 0) {
							trackTitleShort = trackTitleShort + ' ';
						}
						trackTitleShort = trackTitleShort + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					String trackTitle = describeItem(currentItem);
					trackTitleShort = trackTitle;
				}
				if (trackTitleShort.length() == 0) {
					trackTitleShort = getString(R.string.listening_to, AppLabel.getFallbackText(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitleShort);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The shuffle entries change the mode without a toast; handled stays false, so the
			// item is also passed to the superclass.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// Repeat entries count as handled only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio151888_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fontColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(fontColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio151888_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
	 * anything else; the callers pass only the three supported types.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int template;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				template = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				template = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				template = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(template);
	}

	/**
	 * Runs the checks in order: external storage mounted, playlist present, valid index, not a
	 * live stream, and a cellular radio for ringtones. Only then does it hand the item, the audio
	 * folder and the type to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.streamType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE; if the manager is
	 * unavailable the device is assumed to have a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Lowercases "Audio" and adds the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		String template = "Audio";
		String eventName = template.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the list position saved by savePlaybackState.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(Audio151888.this, this, Audio151888.this, playlist, R.layout.audio_list_row_audio151888);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Uses the same auto-play rule as onServiceConnected: an explicit track index first, then
		// track 0 when autoPlayPending is set. Both flags are cleared after either path, and with
		// neither set the method returns early.
		if ((playlist != null) && (audioService != null)) {
			boolean currentMatchesThis = playlist.isSamePlaylist(audioService.getPlaylist());
			if (autoPlayTrack >= 0) {
				if (audioService.isStopped() || (audioService.isPaused() &&  !currentMatchesThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				if (audioService.isStopped() || (audioService.isPaused() &&  !currentMatchesThis)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * pos is an adapter position; the local cursor is moved first so the service receives a
	 * playlist already pointing at the chosen track.
	 */
	private void playTrack(final int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setRestoring(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", pos);
				startService(playIntent);
				// Clearing the cached title view makes refreshPlayerUi rewrite the title for the
				// new track.
				trackTitleView = null;
				// If the connection is not live yet, the service is bound with the play intent so
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed directly.
				if (!serviceBound) {
					bindingStarted = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int pos) {
		if (pos >= 0) {
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio151888");
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a cellular radio, matching the check in setAsSound.
			if (showRingtoneOption && hasCellularRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean performedAction = true;
		switch (item.getGroupId()) {
			case 1: {
				if (showRingtoneOption) {
					// Set-as-sound needs two permissions in turn: write settings first, through
					// the system screen when missing, then storage; the group id travels as the
					// request code so each later callback knows the sound type.
					if (canWriteSettings()) {
						applyWithStoragePermission(1, index);
					} else {
						applyWithSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						applyWithStoragePermission(2, index);
					} else {
						applyWithSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						applyWithStoragePermission(3, index);
					} else {
						applyWithSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: {
				Intent shareIntent = null;
				if (showShareOption) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackTitle = describeItem(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, AppLabel.getFallbackText(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						Intent shareIntentFinal = shareIntent;
						startActivity(shareIntentFinal);
					}
				}
				break;
			}
			// Track info stores the item and opens progress dialog 3; onPrepareDialog starts the
			// fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.streamType.isLiveStream();
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Download-then-play builds a PendingIntent that asks AudioService to play this index,
			// carrying the playlist id, the manager prefix, the title and a second PendingIntent
			// that reloads the saved playlist. Separate IdGenerator request codes keep the two
			// PendingIntents from being treated as the same one.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						int autoPlayIndex = index;
						Playlist autoPlayPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent autoPlayService = new Intent("com.E.L.I.lab.dev3939.andapps059.audio.action.PLAY", null, this, AudioService.class);
						autoPlayService.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", autoPlayIndex);
						autoPlayService.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
						if (autoPlayPlaylist != null) {
							autoPlayService.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						}
						autoPlayService.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_MANAGER_PREFIX", Audio151888_PlaylistManager.getActionPrefix());
						String _extraTitle = trackTitle;
						if (_extraTitle != null && !_extraTitle.isEmpty()) {
							autoPlayService.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TITLE", _extraTitle);
						}
						Intent loadPlaylistIntent = Audio151888_PlaylistManager.createLoadIntent(this, "Audio151888_playlist.json");
						int loadRequestCode = IdGenerator.nextId();
						PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
						autoPlayService.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, autoPlayService, 0);
						if (callbackIntent != null) {
							// A bound cache service is called directly; otherwise the download
							// request is sent to AudioCacheService as an intent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, callbackIntent);
							} else {
								Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY_INTENT", callbackIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio151888");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues the download without auto-play; non-cacheable items and live streams are
			// skipped.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent queueIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", audioItem.uri);
							queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				break;
			}
			// Cancelling a download is possible only through a bound cache service.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio151888");
				break;
			}
			// Pause and stop apply only when the service is on this playlist and this row is its
			// current track.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean currentMatchesThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentMatchesThis && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setRestoring(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean currentMatchesThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentMatchesThis && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setRestoring(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Rewind seeks the service to 0 when this is the playing track, and resets the stored
			// cache progress for the track whenever the cache service is bound; the list is
			// redrawn if either happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean listsRefreshed = false;
					boolean currentMatchesThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentMatchesThis && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setRestoring(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(index), 0);
						}
						listsRefreshed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(index), 0);
						listsRefreshed = true;
					}
					if (listsRefreshed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly through the bound service or by intent otherwise.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				performedAction = super.onContextItemSelected(item);
			}
		}
		return performedAction;
	}

	/**
	 * Builds share text from title and details. Example: title "Song", artist "A", year "1999", no
	 * album gives "Song (A, 1999)"; a public URI is appended after a space. An untitled item uses
	 * its URI alone, and a non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String year = audioItem.year;
				String album = audioItem.album;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				if (haveArtist || haveYear || haveAlbum) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
						if (haveAlbum) {
							title += ", " + album;
						}
					} else if (haveYear) {
						title += year;
						if (haveAlbum) {
							title += ", " + album;
						}
					} else if (haveAlbum) {
						title += album;
					}
					title += ")";
				}
				if (audioItem.hasPublicUri()) {
					if (title.length() > 0) {
						title += ' ';
					}
					title += audioItem.uri;
				}
				trackTitle = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null) {
					if (uri.length() > 0) {
						trackTitle = audioItem.uri;
					}
				}
			}
		}
		if (trackTitle.length() > 0) {
			trackTitle = getString(R.string.listening_to, trackTitle);
		}
		return trackTitle;
	}

	/**
	 * Named preferences holding the shuffle and repeat modes; this is a separate file from
	 * getPreferences, which stores the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps059.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default, so the fallback chain runs only when prefs is
	 * null. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The first fully visible row is saved as listIndex, with -1 (no such row) stored as 0,
	 * together with the playlist's playback state and current index. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M apps could write system settings without asking, so the check passes there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
	}

	// Without a menu item yet, remembers to start the progress once the refresh action exists.
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears a deferred request, so a later onCreateOptionsMenu does not start the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Records the request, then acts at once if storage permission is held. Otherwise it asks,
	 * with a rationale dialog first when the platform suggests one; the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void applyWithStoragePermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;
		String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int currentPermissionCheck = ContextCompat.checkSelfPermission(this, permissionString);
		if (currentPermissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)) {
				String messageString = getString(R.string.file_save_permission_request);
				showConfirmDialog(messageString, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int confirmReason) {
						switch (confirmReason) {
							case DialogInterface.BUTTON_POSITIVE: {
								String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio151888.this, new String[]{ permissionString }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ permissionString }, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a confirmation and then opens the system "modify system settings" screen for this
	 * package with request code 50, so onActivityResult can continue the request. Declining or
	 * cancelling drops it.
	 */
	private void applyWithSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;
		String messageString = getString(R.string.write_settings_permission_request);
		showConfirmDialog(messageString, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int choice) {
				switch (choice) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						manageIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps059"));
						startActivityForResult(manageIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Updates the local playlist and the service's playlist, then the icon, the stored preference
	 * and the optional toast. The local list is reshuffled and redrawn when shuffle turns on; the
	 * service list is reshuffled only when there is no local playlist or hasSameItems reports
	 * different items.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Shuffle on keeps the current drawable tinted with defaultColor; sequential and any other
	 * mode use the dimmed tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists the mode
	 * under REPEAT_MODE, and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * An unexpected mode is drawn like OFF. ONE_TRACK switches to the repeat-one drawable, and the
	 * last setColorFilter call in each case decides the final tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				default:
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor2 = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(primaryColor2);
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Refreshes both indicators from the persisted modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks up the time label on first use and caches it in blinkView, the same view the blinker
	 * toggles.
	 */
	private void setCurrentTimeText(String timeText) {
		if (blinkView == null) {
			blinkView = findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Also resets the time label to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startStatusBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the label visible after stopping, so a blink is never left in its hidden phase.
	 */
	private void stopStatusBlink() {
		if (blinker != null) {
			if (blinkView != null) {
				blinker.stop();
				blinkView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Re-finds the seek bar on every call. When the service is on this playlist it sets the
	 * duration, title, position and listener, and starts the one-second progress loop if playing;
	 * otherwise it shows a disabled, zeroed bar with the "no track" title.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when there is no cached view, no saved text, or
					// the saved text is the "no track" placeholder, so a newer broadcast title is
					// not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String titleText = audioService.getNowPlayingText();
						setTrackTitleText(titleText);
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String positionText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(positionText);
					} else {
						seekBar.setProgress(0);
						String positionText = "0:00";
						setCurrentTimeText(positionText);
					}
					int duration = audioService.getDuration();
					String durationText;
					// A duration of -1 means unknown and is shown as 0:00.
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					} else {
						durationText = "0:00";
					}
					setTotalTimeText(durationText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it is on this playlist; the label follows
				// the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String positionText = TimeFormatter.format(progress);
								setCurrentTimeText(positionText);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the service is playing and
	 * is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean displayPlaying;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				displayPlaying = true;
			} else {
				displayPlaying = false;
			}
		} else {
			displayPlaying = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is saved even when the view is not found yet, so the title survives in the
	 * instance state and is shown on restore.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Registers a playlist template (path, modes, id) with the manager as its current playlist,
	 * then sends EXPAND with the resource array ids and the file name. The manager saves the
	 * result after expanding, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151888_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio151888/playlist_615938_57219_151888";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Audio151888_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151888_track_files);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151888_track_titles);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151888_track_descriptions);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151888_track_types);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", "Audio151888_playlist.json");
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist to write is handed over first as
	 * the manager's current playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.SAVE", null, this, Audio151888_PlaylistManager.class);
		saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", "Audio151888_playlist.json");
		Audio151888_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service already holds exactly this playlist, no index mapping is
				// needed. A service playlist that is another list altogether is left alone by
				// returning early.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the item being
					// played; otherwise the playing item is looked up in the new list, first by
					// object and then by URI. Example: the item moved from index 2 to index 5
					// gives index 5; not found gives -1, which leaves the new list's index
					// unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cachedFileExists(String uriString) {
		// Requires a bound cache service and a non-empty name; the file path comes from the
		// service's getCachePath.
		return cacheService != null && uriString != null && uriString.length() > 0 && new File(cacheService.getCachePath(uriString)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if (!"com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the control bar from AudioService broadcasts. Broadcasts arriving while the service
	 * is on another playlist are ignored, so another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = broadcastIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.STATE");
				broadcastIntent.getIntExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
				String messageText = "";
				// The state arrives as an enum constant name and is turned back into a value with
				// valueOf.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing already shows the pause button and resets the position, so the
					// control bar reacts before the first position update.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String zeroTime = "0:00";
						setCurrentTimeText(zeroTime);
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// On stop a real title is blanked, while the "no track" placeholder is
						// kept as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText(messageText);
						}
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after any state change so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps059.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = broadcastIntent.getIntExtra("com.E.L.I.lab.dev3939.andapps059.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					String positionLabel = TimeFormatter.format(currentPosition);
					setCurrentTimeText(positionLabel);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = broadcastIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the "no track" placeholder. While the service is stopped,
				// a title arriving over an existing real title is blanked instead.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitleText(trackTitle);
			} else if (!"com.E.L.I.lab.dev3939.andapps059.broadcast.TRACK_CHANGED".equals(action)
					&& "com.E.L.I.lab.dev3939.andapps059.broadcast.ERROR".equals(action)) {
				// Errors replace the control-bar title with the service's message when one is
				// given.
				String errorMessage = broadcastIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes over playlists produced by the manager service. Loaded and expanded results both adopt
	 * the manager's current playlist with the persisted modes, sync it into the service and
	 * redraw; load failures fall back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Records, before the playlist is replaced, whether the service was on the old
				// list; a service with no playlist also counts as playing this list.
				boolean playingThisPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio151888_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A freshly loaded list is saved again through the manager straight after it
					// is adopted.
					savePlaylist();
					// If the service was on the old list, it receives the new instance even when
					// syncServicePlaylist returned early.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startStatusBlink();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as for a load but without a save, since the expand request already
				// asked the manager to save.
				boolean playingThisPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio151888_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if (!"com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = broadcastIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING ends the spinner; load and save errors leave the screen
					// as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback, away from
	 * the main thread. The activity field must be set before execute, and the task is cancelled in
	 * onStop.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio151888 activity;

		@Override
		final protected Object doInBackground(Object[] params) {
			boolean result = false;
			// Needs both a playlist and a bound cache service; without them it reports no change.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// When the cache storage is unavailable, every downloaded file counts as absent.
				boolean cacheAvailable = ConnectivityChecker.isCacheAvailable();
				boolean isAutoDownload = ConnectivityChecker.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item, and isCurrentList is checked as well wherever the current item
					// matters.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize; i++) {
						// Cancellation is checked once per track, so the loop stops between items.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							boolean isCurrentlyPlayingItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isCached(uriString)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
								if (cacheItem.downloaded) {
									// A record marked downloaded whose file is gone has the flag
									// cleared.
									boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setDownloaded(uriString, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setDownloaded(uriString, true);
									} else {
										activity.cacheService.setStatus(uriString, CacheItem.CacheItemStatus.NONE);
									}
									result = true;
								}
								CacheItem.CacheItemStatus status = cacheItem.status;
								// With auto-download on, QUEUED items are queued again, skipping
								// non-cacheable items and live streams; stale PLAYING or STREAMING
								// marks on tracks that are not playing become STOPPED.
								if (isAutoDownload && (status == CacheItem.CacheItemStatus.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if (((status == CacheItem.CacheItemStatus.PLAYING) ||
										(status == CacheItem.CacheItemStatus.STREAMING))
										&& (!isCurrentList || !isCurrentlyPlayingItem)) {
									activity.cacheService.setStatus(uriString, CacheItem.CacheItemStatus.STOPPED);
									result = true;
								}
							}
							// The playing track is marked STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves its status unchanged.
							if (isCurrentList && isCurrentlyPlayingItem) {
								CacheItem.CacheItemStatus status = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheItemStatus.STREAMING;
									} else {
										status = CacheItem.CacheItemStatus.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheItemStatus.PAUSED;
								}
								if (status != null) {
									activity.cacheService.setStatus(uriString, status);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the file checks run; a record counts as
					// updated unless it is a downloaded record whose file still exists or a record
					// that is neither downloaded nor DOWNLOADED.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (activity.cacheService.isCached(uriString)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
								boolean isUpdated = true;
								if (cacheItem.downloaded) {
									boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										isUpdated = false;
									} else {
										activity.cacheService.setDownloaded(uriString, false);
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setDownloaded(uriString, true);
									} else {
										activity.cacheService.setStatus(uriString, CacheItem.CacheItemStatus.NONE);
									}
								} else {
									isUpdated = false;
								}
								if (isUpdated) {
									result = true;
								}
							}
						}
					}
				}
			}
			// The result is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object resultObj) {
			// Runs on the main thread and redraws the list only when some record changed and the
			// task was not cancelled.
			boolean isUpdated = ((Boolean) resultObj).booleanValue();
			if (!isCancelled() && isUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
