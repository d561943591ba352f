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

import com.E.L.I.lab.dev3939.andapps059.AudioListAdapter.ClickListener;
import com.E.L.I.lab.dev3939.andapps059.AudioListAdapter.ContextMenuListener;
import com.E.L.I.lab.dev3939.andapps059.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps059.Playlist.ExpandMode;
import com.E.L.I.lab.dev3939.andapps059.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps059.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps059.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio151839 extends AndromoActivity
		implements View.OnClickListener, ClickListener, ContextMenuListener {
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppLabel, and the share actions pass
	 * it to AppLabel.getFallbackText when no track text exists.
	 */
	int sourceId = -1;
	private int toolbarColor;
	/**
	 * True when the playlist must go through the playlist manager (load, expand, save) rather than
	 * being built straight from resources; it is kept across recreation and gates the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from the notification, and cleared once the
	 * first auto-play decision is taken in refreshList or onServiceConnected.
	 */
	private boolean autoPlayOnStart;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when the framework asks for a non-configuration instance (a configuration change) and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; it becomes true whenever the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that a refresh spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can expand it later; saved as "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether the title may be overwritten, and it is restored after recreation.
	 */
	private String statusText;
	/**
	 * True from onServiceConnected until a disconnect or onStop. Together with serviceStarted it
	 * keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * Set when a bind is issued and cleared when onStop unbinds, so unbindService is called only
	 * for a bind this screen made.
	 */
	private boolean serviceStarted = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusListener pendingHolder;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Visibility the next blink tick applies to the current time label; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity on the main thread, so metadata callbacks post their dialog work
	 * here to touch views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * True while the track info dialog (id 2) is up. OK or cancel clears it, and after recreation
	 * it makes onCreate ask for the saved playlist with a maximum age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo strings feed the sections of dialog 2; each empty or null section is hidden,
	 * and all of them survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched for progress dialog 3. It is non-null only between the
	 * context menu choice and the fetch result, and it is saved as a parcelable so the request
	 * outlives recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch, kept so it can be cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Address of the last live stream whose metadata fetch returned nothing; a later info request
	 * for the same address skips the fetch and shows empty metadata. It is volatile because the
	 * fetch callback writes it.
	 */
	volatile String lastBadUri;
	/**
	 * Row index from the "AutoPlayTrack" launch extra, -1 for none; consumed by the first
	 * auto-play decision.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Both colours start with the same constant and are replaced by applyToolbarTheme from
	 * onCreate and onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	// Toggles the current time view on and off while playback is paused.
	private BlinkTicker blinker = new BlinkTicker(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles until the time label has been looked up by setCurrentTime.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after applying makes consecutive ticks alternate; with the initial
				// false the first tick hides the label.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.E.L.I.lab.dev3939.andapps059.R.string.Audio151839_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(com.E.L.I.lab.dev3939.andapps059.R.layout.audio_main);
	}

	/**
	 * A toolbar colour of -1 means none was found, so the controls keep their background; the
	 * control colour is still passed on, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout
					= findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(controlColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.E.L.I.lab.dev3939.andapps059.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Wires the control bar and list, restores the saved track info and title state, reads the
	 * launch extras, then obtains the playlist by one of three routes: an asynchronous load, a
	 * direct build from resources, or waiting for a manager request already in flight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.E.L.I.lab.dev3939.andapps059.R.string.Audio151839_activity_title);
		// The music_controls id first names a ViewStub; inflating it swaps in the control layout.
		// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout, which
		// onToolbarSwatchReady looks up later.
		ViewStub stub = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.E.L.I.lab.dev3939.andapps059.R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not cached, so a reference found earlier is reused; each
		// one that exists sends its clicks to onClick.
		if (playButton == null) {
			playButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler is used without a null check, so the layout must contain it.
		recyclerView = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once per instance; later calls keep the first value.
		if (sourceId == -1) {
			sourceId = AppLabel.getSourceId(this);
		}
		boolean trackInfoPending = false;
		boolean fromNotification = false;
		// Keys read here mirror those written in onSaveInstanceState; a missing bundle means a
		// fresh start.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog or an unfinished fetch both count as pending track info, which
			// sets the playlist maximum age to 0 below.
			trackInfoPending = showingTrackInfo;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once so the bar does not flash the default text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: after a rotation savedInstanceState is non-null, so nothing auto-plays; a first
		// launch from the launcher auto-plays, and a launch from the notification does not.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is idle this screen decides how to get its playlist; otherwise an
		// earlier request is still running and its broadcast will deliver the playlist, so only
		// the flags are settled and the spinner is shown.
		if (!Audio151839_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandRequired(this,
					com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_types,
					com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the age passed for an ordinary load; 0 is passed while
				// track info is showing or pending.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Playlists that need no expansion are built in one step from the four resource
				// arrays and bound to the list immediately.
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.path = "Audio151839/playlist_615938_57219_151839";
				PlaylistExpander resourceExpander = playlistExpander.withResources(
						this,
						com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_files,
						com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_titles,
						com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_descriptions,
						com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				// The class name is stored as the playlist id.
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On recreation the restored flags stand; only a fresh create works them out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandRequired(this,
						com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_types,
						com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio151839_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the accent from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and its current index in this activity's private preferences; refreshList reads
	 * "listIndex" back to restore the scroll position, and commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstCompleteVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompleteVisible == RecyclerView.NO_POSITION) {
				firstCompleteVisible = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompleteVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here runs on every departure from the foreground, so the scroll position is kept
		// even if the process ends later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate; the track info strings are written even
	 * when no dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog is visible; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Connects to the player and subscribes to the three broadcast streams. The first
	 * refreshPlayerUi call usually runs before the service connects, so the bar shows the idle
	 * state until onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds with BIND_AUTO_CREATE, creating the service if needed; the result
		// arrives in serviceConnection.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps059.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired across start/stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Only expandable playlists are refreshed on return: EXPANDED status triggers a new expansion,
	 * SAVED reloads the file with a 24-hour maximum age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio151839_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds the player, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio151839_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these makes the next refreshPlayerUi and setTrackTitle look the views up again,
		// and a null titleView also lets refreshPlayerUi replace the title with the service's
		// text.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Cancels any info fetch before the activity goes away, so no later callback finds a pending
	 * track, and stops the blink ticker so it stops toggling the time label.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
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

	/**
	 * The share item is pinned to the action bar with its icon when shareMenuVisible; otherwise it
	 * is removed. The refresh item is kept only when needRefreshAction, and a spinner requested
	 * before this point is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.E.L.I.lab.dev3939.andapps059.R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(com.E.L.I.lab.dev3939.andapps059.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.E.L.I.lab.dev3939.andapps059.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.E.L.I.lab.dev3939.andapps059.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.E.L.I.lab.dev3939.andapps059.R.id.refresh);
			if (progressRunning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.E.L.I.lab.dev3939.andapps059.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for the cases that set handled; the shuffle cases leave handled false, so their
	 * item is also offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case com.E.L.I.lab.dev3939.andapps059.R.id.shuffle_mode_on :
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case com.E.L.I.lab.dev3939.andapps059.R.id.shuffle_mode_off :
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Saves the scroll position before asking the manager for a fresh expansion, which
			// replaces the list when PLAYLIST_EXPANDED arrives.
			case com.E.L.I.lab.dev3939.andapps059.R.id.refresh :
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio151839");
				handled = true;
				break;
			// Share text comes from the service's now-playing text when it is not empty and not
			// no_track, followed by the current item's address when it is public. Without a
			// service track it comes from the playlist's current item, and if both give nothing
			// the fallback label is used.
			case com.E.L.I.lab.dev3939.andapps059.R.id.share :
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String extraText = audioService.getNowPlayingText();
					if (extraText != null && extraText.length() > 0
							&& !extraText.equals(getString(com.E.L.I.lab.dev3939.andapps059.R.string.no_track))) {
						nowPlayingText = getString(com.E.L.I.lab.dev3939.andapps059.R.string.listening_to, extraText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasPublicUri()) {
							// A space separates the address only when some text already precedes
							// it.
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.E.L.I.lab.dev3939.andapps059.R.string.listening_to,
							AppLabel.getFallbackText(this, sourceId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;
			case com.E.L.I.lab.dev3939.andapps059.R.id.stop :
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio151839.this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// This action always reports that there is no current track.
			case com.E.L.I.lab.dev3939.andapps059.R.id.goto_current_track :
				Toast.makeText(Audio151839.this, com.E.L.I.lab.dev3939.andapps059.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Checks the submenu entries that match the stored modes so the menu reflects the preferences
	 * each time it opens; any repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.E.L.I.lab.dev3939.andapps059.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int itemId = mode == ShuffleMode.SEQUENTIAL ? com.E.L.I.lab.dev3939.andapps059.R.id.shuffle_mode_off
						: com.E.L.I.lab.dev3939.andapps059.R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId = com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS :
						itemId = com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode_all;
						break;
					case ONE_TRACK :
						itemId = com.E.L.I.lab.dev3939.andapps059.R.id.repeat_mode_single;
						break;
					default :
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry uses its group id for the action and its item id for the row index, which
	 * onContextItemSelected decodes. Rows outside the playlist get no entries, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuGroup.TRACK_INFO, listIndex, 0,
						com.E.L.I.lab.dev3939.andapps059.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.E.L.I.lab.dev3939.andapps059.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(ContextMenuGroup.RINGTONE, listIndex, 0,
							com.E.L.I.lab.dev3939.andapps059.R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(ContextMenuGroup.NOTIFICATION_SOUND, listIndex, 0,
						com.E.L.I.lab.dev3939.andapps059.R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(ContextMenuGroup.ALARM_SOUND, listIndex, 0,
						com.E.L.I.lab.dev3939.andapps059.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ContextMenuGroup.SHARE, listIndex, 0,
						com.E.L.I.lab.dev3939.andapps059.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index set in onCreateTrackContextMenu; NO_POSITION (-1)
		// means the item is not one of this screen's entries, so it goes to super.
		int listIndex = item.getItemId();
		if (listIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only the item is parked here; showing dialog 3 makes onPrepareDialog start the
			// actual fetch.
			case ContextMenuGroup.TRACK_INFO :
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.streamType.isLiveStream();
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			// Only cacheable, non-live items can be queued. The bound cache service takes the
			// request directly; otherwise an intent with AUTOPLAY false starts the service.
			case ContextMenuGroup.QUEUE_DOWNLOAD :
				if (this.playlist != null) {
					AudioItem cacheItem = this.playlist.getItem(listIndex);
					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.streamType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(cacheItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			// Builds a PLAY intent for the player and wraps it in a PendingIntent so the cache
			// service can start playback after the download. A second PendingIntent that reloads
			// the playlist file rides along inside it.
			case ContextMenuGroup.DOWNLOAD :
				if (this.playlist != null) {
					AudioItem cacheItem = this.playlist.getItem(listIndex);
					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.streamType.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so two
						// downloads do not share a PendingIntent.
						int newId = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String trackTitle = cacheItem.title;
						Intent startDownloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.audio.action.PLAY", null,
								Audio151839.this, AudioService.class);
						startDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", listIndex);
						startDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							startDownloadIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						startDownloadIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_MANAGER_PREFIX",
								Audio151839_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							startDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TITLE", trackTitle);
						}
						Intent loadPlaylistIntent = Audio151839_PlaylistManager.createLoadIntent(
								this, "Audio151839_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
								this, IdGenerator.nextId(), loadPlaylistIntent, 0);
						startDownloadIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_LOAD_INTENT",
								loadPlaylistPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(
								this, newId, startDownloadIntent, 0);
						// With a bound cache service the download starts directly; otherwise the
						// same request travels as an intent with AUTOPLAY true.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio151839");
							return true;
						}
						Toast.makeText(Audio151839.this,
								com.E.L.I.lab.dev3939.andapps059.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the case falls through and
			// still returns true.
			case ContextMenuGroup.CANCEL_DOWNLOAD :
				if (this.playlist != null && audioCacheService != null) {
					AudioItem cacheItem = this.playlist.getItem(listIndex);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
						return true;
					}
				}
				break;
			case ContextMenuGroup.DELETE :
				if (this.playlist != null) {
					AudioItem cacheItem = this.playlist.getItem(listIndex);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(cacheItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", cacheItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			// Pause and stop apply only when the service holds this screen's playlist and the
			// chosen row is its current track; the start position is reset first.
			case ContextMenuGroup.PAUSE :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.startPosition = 0;
					audioService.setRestoring(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio151839.this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case ContextMenuGroup.STOP :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.startPosition = 0;
					audioService.setRestoring(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio151839.this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// Both play and resume restart the chosen row from position 0, since playTrack always
			// sets startPosition to 0.
			case ContextMenuGroup.PLAY :
			case ContextMenuGroup.RESUME :
				playTrack(listIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio151839");
				break;
			// For the playing row the player seeks to 0 and the stored progress is cleared. For
			// any other row only the stored progress is cleared, which needs the cache service;
			// the rows are redrawn only if something changed.
			case ContextMenuGroup.RESET_POSITION :
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setRestoring(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(listIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(listIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// The share text is built from the chosen row, not the playing track, and falls back
			// to the generic label when empty.
			case ContextMenuGroup.SHARE :
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(listIndex);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(com.E.L.I.lab.dev3939.andapps059.R.string.listening_to,
										AppLabel.getFallbackText(this, sourceId));
							}
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this,
									com.E.L.I.lab.dev3939.andapps059.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.E.L.I.lab.dev3939.andapps059.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// With write-settings access the flow goes straight to the storage permission step;
			// without it the user is first sent to the system screen. Both paths park the group
			// and row so the request can resume later.
			case ContextMenuGroup.RINGTONE :
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(
								ContextMenuGroup.RINGTONE, listIndex);
						return true;
					} else {
						requestWriteSettingsFor(
								ContextMenuGroup.RINGTONE, listIndex);
						return true;
					}
				}
				break;
			case ContextMenuGroup.NOTIFICATION_SOUND :
				if (this.notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(
								ContextMenuGroup.NOTIFICATION_SOUND, listIndex);
						return true;
					} else {
						requestWriteSettingsFor(
								ContextMenuGroup.NOTIFICATION_SOUND, listIndex);
						return true;
					}
				}
				break;
			case ContextMenuGroup.ALARM_SOUND :
				if (this.alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(
								ContextMenuGroup.ALARM_SOUND, listIndex);
						return true;
					} else {
						requestWriteSettingsFor(
								ContextMenuGroup.ALARM_SOUND, listIndex);
						return true;
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}
		// Cases that break without returning also end here and report the item handled.
		return true;
	}

	/**
	 * Runs when the user returns from the write-settings screen. If access is now granted, the
	 * parked request continues to the storage step; if not, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					requestStoragePermissionFor(pendingRequestCode, pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Attaches the playlist to the list (creating the adapter only once), restores the saved
	 * scroll row, then makes the first auto-play decision if the service is already bound. An
	 * explicit launch index wins over autoPlayOnStart, and either plays only when the service is
	 * stopped, or paused on a different playlist.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this,
					this.playlist, com.E.L.I.lab.dev3939.andapps059.R.layout.audio_list_row_audio151839);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a service paused on this same playlist is left
				// alone. Example: stopped service with autoPlayTrack 2 plays row 2; service paused
				// here does nothing, but the flag is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so there is no flag to clear.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Puts a freshly built playlist into the manager's static slot, passes the resource array ids
	 * and file name as extras, and asks for a save after expanding. The result comes back as
	 * PLAYLIST_EXPANDED, or ERROR, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio151839_PlaylistManager.class);
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.path = "Audio151839/playlist_615938_57219_151839";
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio151839_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILES_RES_ID",
				com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_files);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TITLES_RES_ID",
				com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_titles);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_descriptions);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.E.L.I.lab.dev3939.andapps059.R.array.Audio151839_track_types);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME",
				"Audio151839_playlist.json");
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved playlist file, passing the maximum age; the reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.LOAD", null,
				this, Audio151839_PlaylistManager.class);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME",
				"Audio151839_playlist.json");
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static slot, so it must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.SAVE", null,
				this, Audio151839_PlaylistManager.class);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME",
				"Audio151839_playlist.json");
		Audio151839_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist reports as this screen's. It
	 * decides whether broadcasts update the bar and whether previous/next go to the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null
				&& (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Negative indices, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}
		playTrack(listIndex);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio151839");
	}

	/**
	 * Play hands this playlist to the service and plays its current index from the start, or index
	 * 0 without a playlist. Previous and next go to the service only when it plays this playlist;
	 * otherwise they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio151839.this, audioService.getClass());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio151839");
				}
			} else if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio151839.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio151839.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio151839.this, audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					showToastForNoPlaylist();
				}
			} else if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio151839.this, audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					showToastForNoPlaylist();
				}
			} else if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					String msg = getString(com.E.L.I.lab.dev3939.andapps059.R.string.audio_shuffle_is_on);
					this.setShuffleMode(shuffleMode, msg);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					String msg = getString(com.E.L.I.lab.dev3939.andapps059.R.string.audio_shuffle_is_off);
					this.setShuffleMode(shuffleMode, msg);
				}
			} else if (viewId == com.E.L.I.lab.dev3939.andapps059.R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS :
						repeatMode = RepeatMode.OFF;
						String msg = getString(com.E.L.I.lab.dev3939.andapps059.R.string.repeat_is_off);
						this.setRepeatMode(repeatMode, msg);
						break;
					case OFF :
						repeatMode = RepeatMode.ONE_TRACK;
						// msg is declared in the first case; a switch body is a single scope, so
						// the later cases can assign it.
						msg = getString(com.E.L.I.lab.dev3939.andapps059.R.string.repeating_current_song);
						this.setRepeatMode(repeatMode, msg);
						break;
					case ONE_TRACK :
						repeatMode = RepeatMode.ALL_TRACKS;
						msg = getString(com.E.L.I.lab.dev3939.andapps059.R.string.repeating_all_songs);
						this.setRepeatMode(repeatMode, msg);
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so a later lookup or save
	 * still has the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Stops the blinking and leaves the current time visible.
	private void stopBlinking() {
		// Blinking stops only once the time label exists, and the label is forced visible because
		// a tick may have left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button is visible only when playing is true and the service holds this playlist;
	 * in every other case the play button is visible instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean samePlaylist = false;
		if (playing && isPlayingThisPlaylist()) {
			samePlaylist = true;
		}
		if (playButton == null) {
			playButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.play);
		}
		if (playButton != null) {
			if (samePlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.pause);
		}
		if (pauseButton != null) {
			if (samePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the playlist cursor, then plays the adapter's item at that row from position 0.
	 * Nothing is sent without an adapter item or a service reference. Clearing titleView lets the
	 * next refreshPlayerUi replace the title with the service's text.
	 */
	private void playTrack(int listIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setRestoring(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio151839.this,
						audioService.getClass());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", listIndex);
				startService(intent);
				titleView = null;
				// If the binding has dropped, the play intent is reused to bind again and
				// onServiceConnected does the refresh; otherwise the bar is refreshed now.
				if (!serviceBound) {
					serviceStarted = true;
					this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service. Without a seek bar nothing happens, and when the
	 * service is absent or holds another playlist the bar is reset to idle. Otherwise the seek
	 * range is the track duration, a -1 position or duration shows "0:00", and while playing a
	 * one-second poll is posted.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.E.L.I.lab.dev3939.andapps059.R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when its view is uncached, no text was set, or the
			// current text is the no_track placeholder, so messages shown by broadcasts are not
			// overwritten.
			if (titleView == null || statusText == null
					|| statusText.equals(getString(com.E.L.I.lab.dev3939.andapps059.R.string.no_track))) {
				String title = audioService.getNowPlayingText();
				this.setTrackTitle(title);
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				String currentTime = TimeFormatter.format(position);
				setCurrentTime(currentTime);
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setTotalTime(totalTime);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// User drags seek the player only when it plays this playlist, but the time label follows
		// the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					String currentTime = TimeFormatter.format(progress);
					setCurrentTime(currentTime);
				}
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Counts telephony as present when no TelephonyManager is returned or its phone type is
	 * anything but PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Group ids for the row context menu. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also serve
	 * as permission request codes, so the values must stay distinct.
	 */
	private static class ContextMenuGroup {
		static final int RINGTONE = 1;
		static final int NOTIFICATION_SOUND = 2;
		static final int ALARM_SOUND = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD = 11;
		static final int QUEUE_DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY = 14;
		static final int RESUME = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int RESET_POSITION = 18;
		static final int DELETE = 19;
	}

	/**
	 * Clears the fetch state first, then on the main thread replaces progress dialog 3 with info
	 * dialog 2, filled from the item and metadata, starting at the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFields(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(item.uri);
				}
			});
		}
	}

	/**
	 * With no metadata, or the shared empty instance (compared by reference), only the item title
	 * and description are shown. Otherwise the song title joins the item title after two line
	 * separators, e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune", and a status
	 * block lists online state, listeners, peak, maximum and bitrate.
	 */
	void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
		String sep = System.getProperty("line.separator");
		String shoutcast = "";
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
		} else {
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			int statusResId =
					metadata.onlineFlag != 0 ? com.E.L.I.lab.dev3939.andapps059.R.string.metadata_status_online :
							com.E.L.I.lab.dev3939.andapps059.R.string.metadata_status_offline;
			String status = getString(statusResId);
			String listeners = getString(com.E.L.I.lab.dev3939.andapps059.R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners);
			String peak = getString(com.E.L.I.lab.dev3939.andapps059.R.string.metadata_peak_listeners,
					metadata.peakListeners);
			String max = getString(com.E.L.I.lab.dev3939.andapps059.R.string.metadata_max_listeners,
					metadata.maxListeners);
			String bitrate = getString(com.E.L.I.lab.dev3939.andapps059.R.string.metadata_bitrate,
					metadata.bitrate);
			shoutcast = status + sep + listeners + sep + peak + sep + max + sep
					+ bitrate;
		}
		trackInfoShoutcast = shoutcast;
		// Stream metadata has no artist, album or year, so those sections are emptied and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null address and for the address whose last fetch failed.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Managed dialogs are built once per id and reused. The info view is kept in a field so
	 * onPrepareDialog and onSaveInstanceState can reach it, and removeDialog(3) on cancel makes
	 * the next showDialog(3) build a new progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2 :
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.E.L.I.lab.dev3939.andapps059.R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(com.E.L.I.lab.dev3939.andapps059.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3 :
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.E.L.I.lab.dev3939.andapps059.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel acts only while a fetch is running; the dialog is then discarded
						// rather than kept for reuse.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default :
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills every section from the
	 * trackInfo fields, hiding empty ones; for dialog 3 it starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text instead.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.E.L.I.lab.dev3939.andapps059.R.string.track_has_no_title);

					titleText.setText(title);
				}
				View heading = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.artist_line);
				TextView text = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.album_heading);
				line = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.album_line);
				text = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.year_heading);
				line = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.year_line);
				text = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.shoutcast_line);
				text = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.description_heading);
				line = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.description_line);
				text = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog's layout pass;
						// scrolling earlier would have no content height to move through.
						final ScrollView scrollView = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams fetch stream metadata, unless their address is the last one that
				// failed, which shows empty metadata at once. Other items read tags from a bundled
				// asset or from the address.
				if (item.streamType.isLiveStream()) {
					if (isNewUri(item.uri)) {
						pendingTrack = item;
						MetadataFetchCallback metadataFetchCallback = new MetadataFetchCallback(item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataFetchCallback);
						metadataTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrack = item;
					TrackInfoListener trackInfoCallback = new TrackInfoListener(item);
					if (item.isLocalAsset()) {
						AssetInfoTask trackInfoTask = new AssetInfoTask(trackInfoCallback);
						metadataTask = trackInfoTask;
						try {
							String uri = item.uri;
							String folder = this.playlist.audioFolder;
							// An empty or null folder leaves the asset path unchanged; e.g. folder
							// "audio" and address "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							trackInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(item));
							}
						}
					} else {
						FileMetadataTask trackInfoTask = new FileMetadataTask(trackInfoCallback);
						metadataTask = trackInfoTask;
						trackInfoTask.execute(item.uri);
					}
				}
			} else {
				// Dialog 3 was shown with no item to fetch, so the posted runnable just removes
				// it.
				if (handler != null) {
					handler.post(new ClearPendingRunnable());
				}
			}
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it; null or empty messages are dropped.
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

	private Toast toast = null;

	/**
	 * Every player broadcast is ignored unless the service is playing this screen's playlist.
	 * STATE_CHANGED adjusts the bar for the new state and redraws the rows; the other actions
	 * update the position, the title, or show an error in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String state;
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant, because
				// Enum.valueOf throws for null or unknown names.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped :
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(com.E.L.I.lab.dev3939.andapps059.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the pause button and a zeroed time at once, before playback
					// actually starts.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing :
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused :
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default :
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					return;
				}
				int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps059.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				String currentTime = TimeFormatter.format(position);
				setCurrentTime(currentTime);
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text arriving while the
				// player is stopped is blanked, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(com.E.L.I.lab.dev3939.andapps059.R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(com.E.L.I.lab.dev3939.andapps059.R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Installs playlists delivered by the manager. LOADED and EXPANDED both adopt the loaded
	 * playlist with the stored modes and merge it with the service's; LOADED also saves it and
	 * refreshes the bar, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;

			boolean enableMediaControls = true;
			if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				// Decided against the playlist held before the loaded one replaces it: no service,
				// or a service holding a different playlist, means the new playlist is not handed
				// over.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
						enableMediaControls = false;
					}
				} else {
					enableMediaControls = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio151839_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (enableMediaControls) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// Resumes the paused-time blink that the bar refresh does not start itself.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
						enableMediaControls = false;
					}
				} else {
					enableMediaControls = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio151839_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (enableMediaControls) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error changes the screen, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING :
							hideRefreshSpinner();
							break;
						case ERROR_LOADING :
						case ERROR_SAVING :
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Both ringtone outcomes are received and acknowledged without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the toasts; any other type throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getTypeName(int type) {
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				stringResId = com.E.L.I.lab.dev3939.andapps059.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				stringResId = com.E.L.I.lab.dev3939.andapps059.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				stringResId = com.E.L.I.lab.dev3939.andapps059.R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and a ringtone request has telephony; the first failure toasts
	 * and returns. Notification and alarm sounds work without telephony. On success the item,
	 * audio folder and type go to SetRingtoneService.
	 */
	private void setRingtone(int listIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(com.E.L.I.lab.dev3939.andapps059.R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, com.E.L.I.lab.dev3939.andapps059.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
		if (item == null) {
			Toast.makeText(this, com.E.L.I.lab.dev3939.andapps059.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.streamType.isLiveStream()) {
			Toast.makeText(this,
					getString(com.E.L.I.lab.dev3939.andapps059.R.string.unable_to_set_live_stream, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, com.E.L.I.lab.dev3939.andapps059.R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts present, appends the address when
	 * it is public, and wraps the result in listening_to. Example: "Song", artist "Band", album
	 * "Live" and no year give "Song (Band, Live)". An untitled item uses its address even if not
	 * public, and an empty result is returned unwrapped so callers can fall back.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistAvailable = false;
				if (artist != null && artist.length() > 0) {
					artistAvailable = true;
				}
				boolean albumAvailable = false;
				if (album != null && album.length() > 0) {
					albumAvailable = true;
				}
				boolean yearAvailable = false;
				if (year != null && year.length() > 0) {
					yearAvailable = true;
				}
				String title = item.title;
				if (artistAvailable || albumAvailable || yearAvailable) {
					title += " (";
					if (artistAvailable) {
						title += artist;
						if (albumAvailable) {
							title += ", " + album;
						}
						if (yearAvailable) {
							title += ", " + year;
						}
					} else if (albumAvailable) {
						title += album;
						if (yearAvailable) {
							title += ", " + year;
						}
					} else if (yearAvailable) {
						title += year;
					}
					title += ")";
				}
				if (item.hasPublicUri()) {
					String address = item.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += address;
				}
				text = title;
			} else {
				String address = item.uri;
				if (address != null && address.length() > 0) {
					text = item.uri;
				}
			}
		}
		if (text.length() > 0) {
			text = getString(com.E.L.I.lab.dev3939.andapps059.R.string.listening_to, text);
		}
		return text;
	}

	/**
	 * Reconciles a newly loaded playlist with the one the service holds, then hands it to the
	 * service. If the service's playlist is a different playlist altogether, the method returns
	 * and the service is left untouched. If it is the same playlist in another instance, the new
	 * one takes over the playing position.
	 */
	private void mergePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.isSame(this.playlist)) {
					if (servicePlaylist.isSamePlaylist(playlist)) {
						// The service's own index is kept only if it still points at the item
						// being played; otherwise the item is searched for in the new playlist by
						// identity, then by address, and -1 means it is absent.
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								index = playlist.indexOf(item);
								if (index == -1) {
									index = playlist.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				// The new playlist takes over the service's playback state; a service with no
				// playlist skips this and simply receives the new one.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file that exists at the
	 * cache path.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Context menu group of the sound action waiting for permission, or -1 when none is waiting.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Row index for that waiting action, or -1; it is always set and cleared together with
	 * pendingRequestCode.
	 */
	private int pendingRequestValue = -1;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Before Android 6.0 the access is granted with the app, so this returns true; from then on
	 * Settings.System.canWrite decides.
	 */
	boolean canWriteSettings() {
		boolean writeSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	private void showToastForNoPlaylist() {
		Toast.makeText(Audio151839.this, com.E.L.I.lab.dev3939.andapps059.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Parks the action and row. If storage permission is missing, a rationale dialog is shown
	 * first when the system asks for one, and OK requests the permission using the group as the
	 * request code, so onRequestPermissionsResult can tell the actions apart. With the permission
	 * already held the action runs at once and the parked values are cleared.
	 */
	private void requestStoragePermissionFor(int requestCode, final int requestValue) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestValue = requestValue;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rationale) {
				String message = getString(com.E.L.I.lab.dev3939.andapps059.R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE :
										ActivityCompat.requestPermissions(
												Audio151839.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE :
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
									default :
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case ContextMenuGroup.RINGTONE :
					setRingtone(requestValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case ContextMenuGroup.NOTIFICATION_SOUND :
					setRingtone(requestValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ContextMenuGroup.ALARM_SOUND :
					setRingtone(requestValue, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Parks the action and row, then asks the user. OK opens the system's write-settings screen
	 * for this package, which returns through onActivityResult; cancel, back or any other button
	 * drops the parked request.
	 */
	private void requestWriteSettingsFor(int requestCode, final int requestValue) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestValue = requestValue;
		String message = getString(com.E.L.I.lab.dev3939.andapps059.R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps059"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							default :
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog by back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Request codes are the ContextMenuGroup sound values. A grant runs setRingtone for the parked
	 * row, and an empty result array, as after an interrupted request, does nothing. The parked
	 * values are cleared after every result, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ContextMenuGroup.RINGTONE :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ContextMenuGroup.NOTIFICATION_SOUND :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ContextMenuGroup.ALARM_SOUND :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * -1 derives the accent from the toolbar theme's foreground; if the theme attribute is
	 * missing, the previous accent stays. The inactive colour is a theme blend of the accent, or
	 * the accent itself without a theme. Transport controls, title and times take the accent;
	 * shuffle and repeat start inactive until their indicators are updated.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeById(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemeById(this, themeId), accentColor);
		}
		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Shuffle on tints the current icon with the accent; sequential and any other mode restore the
	 * plain icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL :
					imageButton.setImageDrawable(getResources().getDrawable(com.E.L.I.lab.dev3939.andapps059.R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					imageButton.setImageDrawable(getResources().getDrawable(com.E.L.I.lab.dev3939.andapps059.R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent, while
	 * OFF and any other mode use the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (repeatMode) {
				case OFF :
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shared modes live in this named file, separate from the activity-private preferences that
	 * hold the scroll row and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps059.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name under "REPEAT_MODE" defaults to OFF; the playlist, service and OFF fallbacks
	 * are reached only if no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator, stores it, and shows
	 * the message when one is given; menu choices pass null, so they show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name under "PLAYLIST_MODE" defaults to SEQUENTIAL, with the same fallback order
	 * as getRepeatMode.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist and redraws the rows. The service's
	 * playlist is reshuffled only when there is no local playlist or hasSameItems reports a
	 * difference, so a service list matching the local one is not shuffled a second time. Turning
	 * shuffle off only records the mode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shuffled = false;
				if (playlist != null) {
					if (!servicePlaylist.hasSameItems(playlist)) {
						shuffled = true;
					}
				} else {
					shuffled = true;
				}
				if (shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(com.E.L.I.lab.dev3939.andapps059.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered in progressRunning for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void hideRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	/**
	 * Polls the position once a second and stops rescheduling itself once the service reports it
	 * is not playing. A -1 position still goes to setProgress, which clamps it to 0, and the label
	 * shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				String currentTime;
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * On connect the service is taken from the binder's reference, the bar is refreshed, and the
	 * paused blink is resumed. An empty service receives this playlist; a service already holding
	 * the same playlist lends its instance, so list and player share one cursor. The same
	 * auto-play rule as in refreshList then runs, and both flags are cleared.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			AudioService service = (AudioService) sBinder.serviceReference.get();

			audioService = service;
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestoring(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setRestoring(false);
					AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag drops; the service reference is kept until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at "audio_cache.dat" and told to load this screen's
	 * own cache file if that one is not found.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			AudioCacheService cacheService = (AudioCacheService) sBinder.serviceReference.get();
			audioCacheService = cacheService;
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio151839_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingHolder = null;
		}
	};

	private class ClearPendingRunnable implements Runnable {
		@Override
		public void run() {
			removeDialog(3);
		}
	}

	/**
	 * Shown after an asset cannot be opened: null metadata gives the info dialog with only the
	 * item's title and description.
	 */
	private class AssetErrorRunnable implements Runnable {
		private final AudioItem item;

		AssetErrorRunnable(AudioItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			removeDialog(3);
			setTrackInfoFields(item, null);
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	/**
	 * A null result records the address as failed, so the next info request for it skips the
	 * fetch, and the dialog still opens with empty metadata.
	 */
	private class MetadataFetchCallback implements MetadataFetchTask.ResultListener {
		private final AudioItem item;

		MetadataFetchCallback(AudioItem item) {
			this.item = item;
		}

		public void onStreamMetadataReceived(StreamMetadata metadata) {
			if (metadata == null) {
				lastBadUri = item.uri;
				metadata = StreamMetadata.empty();
			}
			showTrackInfo(item, metadata);
		}

		public void onError(String html, int code) {
			// onStreamMetadataReceived(null) follows and keeps the stream's address
		}
	}

	/**
	 * The tag values are copied before posting, so the runnable does not depend on info staying
	 * unchanged. Null info falls back to the item title, and null artist, album or year hide those
	 * sections.
	 */
	private class TrackInfoListener implements TrackInfoCallback {
		private final AudioItem item;

		TrackInfoListener(AudioItem item) {
			this.item = item;
		}

		public void onTrackInfoReceived(TrackInfo info) {
			final String title = info != null ? info.title : null;
			final String artist = info != null ? info.artist : null;
			final String album = info != null ? info.album : null;
			final String year = info != null ? info.year : null;
			metadataTask = null;
			pendingTrack = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
	}

	/**
	 * In the background, brings each playlist item's cache record in line with the files on disk
	 * and, with a bound player, with what is playing. The loop checks isCancelled between items.
	 * activity must be set before execute, and only a run that changed a record redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio151839 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = ConnectivityChecker.isCacheAvailable();
				boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();
				AudioCacheService cacheService = activity.audioCacheService;
				if (activity.audioService != null) {
					boolean playlistIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current;
					if (playlistIsSame) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(current);
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A record marked downloaded whose file is gone, or whose cache is
								// unavailable, loses the flag; a DOWNLOADED status without the
								// flag gains it if the file exists, and otherwise falls back to
								// NONE.
								if (cacheItem.downloaded) {
									if (!(cacheAvailable && activity.isCachedFile(cacheItem.fileName))) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemStatus status = cacheItem.status;
								// With auto-download on, queued cacheable non-live items are
								// queued again; a PLAYING or STREAMING mark on any item that is
								// not the player's current one becomes STOPPED.
								if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isCacheable() && !item.streamType.isLiveStream()) {
										cacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING
										|| status == CacheItem.CacheItemStatus.STREAMING)
										&& (!playlistIsSame || !sameItem)) {
									cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The player's current item gets STREAMING, PLAYING or PAUSED to match
							// the service; a stopped player leaves its mark alone.
							if (playlistIsSame && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run; continue skips records that
					// already agree with the disk, so they do not count as changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * A cancelled run, or one that changed nothing, leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
