/*
 * Runs a music player screen: a list of tracks with play, pause, previous, next, shuffle, repeat
 * and seek controls. The controls send start intents to a separately bound playback service. The
 * playlist is either built straight from track resource arrays or loaded and expanded by a
 * playlist manager service, which reports back through local broadcasts. Playback state returns
 * through broadcast receivers and a once-per-second polling runnable, and the service connection
 * reconciles the screen's playlist with the service's on every bind. Per-track context menu
 * actions fetch track details into managed dialogs, assign a track as a system sound through
 * storage and write-settings permission steps, share it, or drive the audio cache. Shuffle and
 * repeat modes are kept in shared preferences; binding and receiver registration happen in onStart
 * and are undone in onStop.
 */
package com.E.L.I.lab.dev3939.andapps059;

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
 * The activity is its own click listener for the transport buttons and its own adapter click and
 * context-menu listener. List taps arrive in onItemClick and onCreateTrackContextMenu, and button
 * taps arrive in onClick.
 */
public class Audio151890
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean sEnabled = true;
  /**
   * Shared by all instances of this screen; isParentReachable asks it whether the "material"
   * parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour from the toolbar swatch, painted onto the music controls layout. It is only
   * set when the swatch reports something other than -1.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle. refreshControls and the service receiver compare it with
   * the no_track string to decide whether a title may be overwritten or blanked. It is saved
   * across recreation under StatusText and restored in onCreate.
   */
  private String statusText;
  /**
   * Playback service taken from the binder in onServiceConnected. It stays null until the first
   * bind completes and is nulled again in onDestroy, so the control paths check it before sending
   * intents or reading state.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Mirrors the cache service connection state; code that uses the cache tests audioCacheService
   * for null.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache reconciliation task; onStop cancels and drops it, and its onPostExecute skips
   * the list refresh once cancelled.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content view of the track info dialog. It is inflated once in onCreateDialog and refilled in
   * onPrepareDialog each time the dialog is shown.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reapplied
   * after layout in onPrepareDialog, and reset to 0 whenever fresh details arrive.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by fillTrackInfo, survive recreation through the saved
   * bundle, and are rendered by onPrepareDialog, where a null or empty value hides its heading,
   * divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched. It is set before the progress dialog is shown, read
   * when that dialog is prepared, cleared when results arrive or the fetch is cancelled, and
   * parcelled into saved state so a recreated activity repeats the fetch.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared by onTrackInfoLoaded.
   */
  MetadataTask metadataTask;
  /**
   * isNewHtml compares stream URIs against this value; a live stream whose URI equals it gets
   * empty metadata at once instead of a fetch. It is carried across recreation under the key
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist must come from the playlist manager service rather than straight from
   * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from a notification. Whichever of refreshPlaylistView
   * and onServiceConnected first has both a playlist and a service consumes it, starting track 0
   * when the service is idle enough.
   */
  private boolean autoPlayPending;
  /**
   * Set when the framework asks for a retained non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager playlistLayoutManager;
  /**
   * Refresh action item. It is kept only when refreshNeeded is true; otherwise the item is removed
   * from the menu and this stays null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh animation should run but could not start because the menu item did
   * not exist yet. onCreateOptionsMenu starts it once the item is found, and it is saved as
   * StartProgressWhenActionReady.
   */
  private boolean refreshProgressing;
  /**
   * Whether the refresh action belongs in the menu; it becomes true once the playlist is known to
   * need expansion.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is open. It is saved across recreation, and when it is true
   * at creation the playlist load is requested with a maximum age of 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheStatusListener metadataFetcher;
  /**
   * Cached view lookups, each found lazily on first use. onStop nulls seekBar and titleView so the
   * next start looks them up again.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Identifier from AppLabel used for the fallback share text; it stays -1 until onCreate resolves
   * it.
   */
  int sourceId = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while permission
   * dialogs and system screens are open. A value of -1 means nothing is pending, and the exit
   * paths of the permission flow reset both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Re-read from the podcast preferences on every start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so successive messages update the same toast rather than
   * creating new ones.
   */
  private Toast toast = null;
  /**
   * Active and inactive icon tints. These starting values stay until applyToolbarTheme derives
   * tints from the toolbar theme or the toolbar swatch.
   */
  private int iconTint = -536870913;
  private int iconTintInactive = -536870913;
  /**
   * serviceStarting is set when a bind is issued and stops onStart from binding a second time.
   * onStop unbinds only when it is set, then clears both flags.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each ticker tick so the current-time view alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted here run on the looper of the thread that built
   * the activity.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. When set it takes
   * priority over autoPlayPending and is consumed by the first place that can play it.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service. That reference can yield null, which is why
      // the later steps test audioService again.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshControls();
      debugSeekBar();
      // After rebinding to a service that is paused on this playlist, the blink ticker restarts so
      // the paused time keeps flashing.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTicker();
      }
      if (playlist != null && audioService != null) {
        // A non-empty service playlist that is the same logical playlist as ours replaces ours and
        // goes to the adapter. The screen and the service then share one instance carrying the
        // service's current index and state.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setRestoring(debugCache());
            debugCache();
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // When the service has no playlist, or an empty one, the activity's playlist is handed
          // to it instead.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setRestoring(debugCache());
        }
        debugCache();
        // Autoplay is allowed only when the service is stopped, or paused on a different playlist.
        // Example: a service paused on this same playlist gives same = true and mayAutoPlay =
        // false, so the paused position is kept; a service that is neither stopped nor paused is
        // left alone.
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !same;
        // An explicit track from the launching intent wins over the generic pending autoplay. Both
        // flags are cleared whether or not playback started, so the launch request is acted on at
        // most once here.
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (mayAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // Repaints the shuffle and repeat indicators from the stored modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Same binder pattern as the playback connection.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNotFound("Audio151890_cache.dat");
      debugCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // On disconnect the bound flag and the metadata fetcher are cleared.
      cacheBound = false;
      metadataFetcher = null;
      debugCache();
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTicker ticker = new BlinkTicker(new Runnable()
  {
    @Override
    public final void run()
    {
      // The view is found lazily, so ticks that arrive before it exists do nothing.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // Polls the service once a second. A position of -1 means the service has none, and the
      // label then shows 0:00. The runnable reschedules itself only while the service reports
      // playing, so the loop ends on pause or stop, and refreshControls starts it again.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio151890.this.progressRunnable, 1000L);
          }
          return;
        }
        debugSeekBar();
      }
    }
  };

  /**
   * Builds share text in the form "Title (Artist, Album, Year)", leaving out empty parts, plus the
   * URI when it is public. Example: title "Song", no artist, album "A", year "1999" gives "Song
   * (A, 1999)". Without a title the URI alone is used. Non-empty text is wrapped in the
   * listening_to string; empty text is returned as is so callers can substitute their fallback.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A public URI is appended after a space; a private one is left out of the shared text.
        text = item.hasPublicUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Second step of assigning a track as a system sound, reached after write-settings access is
   * confirmed. The code and index are stored first because the permission callbacks read them
   * back. Without storage permission it either shows a rationale dialog or asks directly, and
   * onRequestPermissionsResult finishes the job. With permission it maps codes 1, 2 and 3 to
   * ringtone, notification and alarm and clears the pending state.
   */
  private void tryAssignSound(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestArg = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request code is reused as the permission request code, so
                // onRequestPermissionsResult can tell which sound type was asked for.
                ActivityCompat.requestPermissions(Audio151890.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                return;
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode) {
      case 1:
        assignSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        assignSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        assignSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON no older than maxAge
   * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * handled by PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.action.LOAD", null, this, Audio151890_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", "Audio151890_playlist.json");
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String shoutcast;
    // Only real metadata, not the shared empty instance, produces stream details. The song title
    // is added under the track title after a blank line, and a five-line block lists online
    // status, current and unique listeners, peak, maximum and bitrate.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(metadata.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared on every call, so those sections are hidden in the dialog
    // for these results.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Receives finished track details. The dialog work is posted to the handler so it runs on the
   * activity's looper; there it drops the progress dialog, fills the fields, resets the scroll and
   * shows the info dialog.
   */
  void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata)
  {
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the progress dialog entirely, so the next fetch builds it afresh
          // through onCreateDialog.
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sequential mode restores the shuffle icon in the inactive tint; shuffle mode keeps the icon
   * and switches to the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.iconTintInactive;
          break;
        case SHUFFLE:
          color = this.iconTint;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.iconTintInactive, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity playlist and to the service's playlist, repaints the
   * indicator, stores it under PLAYLIST_MODE and optionally toasts. Switching to shuffle reorders
   * the activity playlist at once and redraws the list.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's copy is shuffled on its own only when the activity has no playlist or
      // hasSameItems reports that the two differ.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameItems(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored by enum name; getShuffleMode parses it back with valueOf.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Off uses the plain repeat icon in the inactive tint. One-track uses the repeat-one icon and
   * all-tracks the plain icon, and both end with the active tint applied after the switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.iconTintInactive;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.iconTint;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = this.iconTint;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.iconTintInactive, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service, the activity playlist, the indicator and the REPEAT_MODE
   * preference, which getRepeatMode reads back by enum name.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by its which argument; the cancel
   * listener covers dismissal without pressing a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only when playing is true and the service is on this activity's playlist;
   * otherwise play shows. Example: a service playing a different playlist still leaves play
   * visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  // Debug switches; their results are not used
  private static boolean debugPlaying()
  {
    return true;
  }

  private static boolean debugSeekBar()
  {
    return false;
  }

  private static boolean debugNowPlaying()
  {
    return true;
  }

  private static boolean debugCache()
  {
    return false;
  }

  /**
   * A cache entry counts as present only when the cache service is bound, the name is non-empty,
   * and a file exists at the service's cache path for it.
   */
  private boolean isCachedFile(String fileName)
  {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * A null URI counts as not new; any other value counts as new unless it equals lastBadHtml.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(this.lastBadHtml);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * After confirmation it opens the system screen that grants this package write-settings access,
   * using request code 50. onActivityResult then resumes with the stored code and index; declining
   * or cancelling clears them.
   */
  private void requestWriteSettings(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestArg = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps059"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the service's place in it. If the
   * service holds a different logical playlist, the method returns without touching the service.
   * Otherwise the current index comes from the service playlist when its item matches the
   * service's current item, or is found in the loaded playlist by item and then by URI, and it is
   * applied if valid.
   */
  private void syncServicePlaylist(Playlist loaded)
  {
    if (this.audioService != null && loaded != null) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        Playlist.isLoggingEnabled();
        if (!current.isSame(this.playlist)) {
          if (!current.isSamePlaylist(loaded)) {
            return;
          }
          int index = current.getCurrentIndex();
          // Example: the service playlist's index is 3 but the item there differs from the item
          // the service is playing; that item is found at 5 in the loaded playlist, so 5 becomes
          // its current index.
          if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied even when isSame reports the service playlist
        // matches the activity's and no index search was done.
        loaded.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(loaded);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty messages are ignored. The toast is created once with empty text and given the
   * new text each time.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * An argument of -1 means no colour came from the swatch, so the toolbar theme's foreground
   * colour is used, or the current tint is kept when that theme attribute is missing. The inactive
   * tint is blended from the toolbar theme, falling back to the active tint. Transport buttons and
   * the title and time texts get the active tint; shuffle and repeat get the inactive one until
   * updateModeIndicators recolours them.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1) {
      int theme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeById(this, theme));
        this.iconTint = color;
      }
    } else {
      this.iconTint = color;
    }
    this.iconTintInactive = this.iconTint;
    int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.iconTintInactive = ThemeUtils.getBlendedColor(ThemeUtils.getThemeById(this, toolbarTheme), this.iconTint);
    }
    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.iconTint);
    }
    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.iconTint);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.iconTintInactive, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.iconTintInactive, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.iconTint);
    }
  }

  /**
   * Final step once permissions are in place. It checks for mounted external storage, a playlist,
   * a valid index, a non-live track and, for ringtones, a phone radio, and each failure ends in
   * its own toast. Then it starts SetRingtoneService with the item, the audio folder and the
   * RingtoneManager type.
   */
  private void assignSoundFromItem(int index, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.streamType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A device with no phone type cannot take a ringtone; notification and alarm sounds pass
          // this check.
          if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = findViewById(R.id.time_total);
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(text);
    }
  }

  /**
   * Selects the index on the activity playlist. If the adapter has an item there and the service
   * exists, it makes this playlist the service's, clears restoring and sends the play action with
   * the track index. titleView is dropped so the next title update looks it up again. Without a
   * binding it binds; otherwise the controls refresh at once.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setRestoring(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", index);
      startService(intent);
      this.titleView = null;
      if (!this.serviceBound) {
        this.serviceStarting = true;
        bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display strings, and any other value throws
   * IllegalArgumentException. The callers in this class pass only those three constants.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the view is missing, so later comparisons and the saved state
   * see the latest text.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * Builds a playlist with this screen's path, the stored modes and the class name as id, and
   * publishes it through the manager's static slot. It then asks the manager to expand it from the
   * track resource arrays and save the result as Audio151890_playlist.json, with completion
   * arriving as PLAYLIST_EXPANDED. The refresh animation starts now or is deferred until the menu
   * exists.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151890_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio151890/playlist_615938_57219_151890";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio151890_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151890_track_files);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151890_track_titles);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151890_track_descriptions);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151890_track_types);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", "Audio151890_playlist.json");
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAnimation();
  }

  /**
   * The adapter is created once; later calls only give it the new playlist. The list scrolls to
   * the position saved under listIndex in the activity's own preferences. Autoplay follows the
   * rule used on service connection: the AutoPlayTrack index first, else a pending autoplay of
   * track 0, and only when the service is stopped or paused on another playlist.
   */
  private void refreshPlaylistView()
  {
    if (this.playlistView == null) {
      return;
    }
    if (this.playlistView.getAdapter() == null) {
      this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio151890));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (this.playlistLayoutManager != null) {
        this.playlistLayoutManager.scrollToPosition(position);
      }
    }
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        // With no explicit track and no pending autoplay there is nothing left to do.
        if (!this.autoPlayPending) {
          return;
        }
        boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
          playTrackAt(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Shuffle and repeat modes live in this named preferences file, apart from getPreferences, which
   * holds the list position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.E.L.I.lab.dev3939.andapps059.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the stored name, or OFF when unset; valueOf throws IllegalArgumentException for a name
   * that is not a constant. The playlist and service fallbacks are used only when the preferences
   * object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, storing -1 (no fully visible row) as 0, plus the playback
   * state name and current track when a playlist exists. refreshPlaylistView reads listIndex back
   * to restore the scroll.
   */
  private void savePlaylistState()
  {
    if (this.playlistLayoutManager != null) {
      int position = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Most controls depend on this check: the service must exist and isSamePlaylist must match the
   * activity's playlist to the service's.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no runtime check and true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the item exists. Otherwise refreshProgressing
   * becomes true so onCreateOptionsMenu can start the animation later.
   */
  private void updateRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.refreshProgressing = pending;
  }

  /**
   * Zeroes the seek bar, finding it first if needed, and the current-time label.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Collapses the refresh action view if present and clears the deferred-start flag.
   */
  private void clearRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshProgressing = false;
  }

  /**
   * Finds the seek bar again on every call. When the service plays this playlist and has a track,
   * the bar's maximum becomes the duration, positions and total time are written with -1 shown as
   * 0:00, and the one-second progress loop starts while playing. Otherwise the bar is disabled,
   * times, title, buttons and ticker are reset, and the list is redrawn.
   */
  private void refreshControls()
  {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when no view has been found yet, no text was recorded, or
          // the no_track placeholder is showing, so a title set by a broadcast is kept.
          if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek. The service seeks only while it is still on this playlist, but
            // the time label follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      // resetTicker makes the current time visible again in case the blink left it hidden.
      resetTicker();
      RecyclerView.Adapter adapter = this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager reads the playlist from its static slot, so the slot is set before the SAVE intent
   * is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.action.SAVE", null, this, Audio151890_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", "Audio151890_playlist.json");
    Audio151890_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startTicker()
  {
    if (this.ticker != null) {
      this.ticker.start();
    }
  }

  /**
   * Does nothing until the time view has been found; when it runs it stops the blink and leaves
   * the time visible.
   */
  private void resetTicker()
  {
    if (this.ticker != null && this.timeCurrentView != null) {
      this.ticker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int index)
  {
    // A negative index means no row and is ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Audio", "Play", "Audio151890");
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the track index, which onContextItemSelected reads back. The ringtone entry
   * needs a phone radio as well as its flag, and the info entry appears only for a non-null item.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio151890_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 returns from the write-settings screen. With access granted, the stored
   * assignment resumes through tryAssignSound, which may still ask for storage permission; without
   * it the pending state is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
          tryAssignSound(this.pendingRequestCode, this.pendingRequestArg);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      // Play hands the activity playlist to the service and plays its current index, or 0 when
      // there is no playlist.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audio151890");
          return;
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else {
        // Previous and next go to the service only when it is on this playlist. Otherwise only the
        // selection in the activity playlist moves and the list is redrawn, and with no playlist a
        // toast is shown.
        if (id == R.id.prev) {
          if (isPlayingCurrentPlaylist()) {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingCurrentPlaylist()) {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        // The shuffle button toggles between sequential and shuffle, with a toast for the new
        // state.
        if (id == R.id.indicator_shuffle) {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
        if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Dispatches on the group id, using the item id as the track index. Group 6 opens track info,
   * groups 1 to 3 assign sounds, 4 shares, and 11 to 19 are cache and playback actions; any other
   * group goes to the superclass. Known groups report the item as handled even when their action
   * could not run.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no track and is passed to the superclass.
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        outer:
        switch (groupId) {
          case 1:
            if (this.ringtoneEnabled) {
              // Write-settings access is settled first; storage permission follows inside
              // tryAssignSound.
              if (canWriteSettings()) {
                tryAssignSound(1, itemId);
                return true;
              }
              requestWriteSettings(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationEnabled) {
              if (canWriteSettings()) {
                tryAssignSound(2, itemId);
                return true;
              }
              requestWriteSettings(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmEnabled) {
              if (canWriteSettings()) {
                tryAssignSound(3, itemId);
                return true;
              }
              requestWriteSettings(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareEnabled) {
              if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                  String description = describeTrack(selected);
                  // When describeTrack returns empty text, the fallback label for sourceId is
                  // shared instead.
                  String text = description.length() == 0
                      ? getString(R.string.listening_to, AppLabel.getFallbackText(this, this.sourceId)) : description;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            {
              Intent cacheIntent;
              Intent actionIntent;
              switch (groupId) {
                // Download then play. A PendingIntent for the service's PLAY action carries the
                // track index, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the saved playlist. Each PendingIntent gets its own IdGenerator request
                // code, so the system keeps it apart from earlier ones with otherwise equal
                // intents.
                case 11:
                  if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.streamType.isLiveStream()) {
                      int requestId = IdGenerator.nextId();
                      Playlist current = this.playlist;
                      String title = selected.title;
                      Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.audio.action.PLAY", null, this, AudioService.class);
                      playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TRACK_INDEX", itemId);
                      playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
                      if (current != null) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_ID", current.id);
                      }
                      playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_MANAGER_PREFIX", Audio151890_PlaylistManager.getActionPrefix());
                      if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.TITLE", title);
                      }
                      Intent loadIntent = Audio151890_PlaylistManager.createLoadIntent(this, "Audio151890_playlist.json");
                      playIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                      PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                      if (service != null) {
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with autoplay carries the same PendingIntent to the
                        // cache service.
                        if (this.audioCacheService != null) {
                          this.audioCacheService.startDownload(selected.uri, false, true, service);
                          // This break leaves only the inner switch, so analytics records a Play
                          // event before true is returned.
                          break;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY_INTENT", service);
                        startService(downloadIntent);
                        break;
                      }
                      // If no PendingIntent was obtained, an error toast is shown and nothing is
                      // downloaded.
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                      return true;
                    }
                  }
                  break outer;
                // Queues a download without autoplay, directly when the cache service is bound and
                // otherwise through a DOWNLOAD intent.
                case 12:
                  if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.streamType.isLiveStream()) {
                      if (this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(selected.uri);
                        return true;
                      }
                      cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", selected.uri);
                      cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.AUTOPLAY", false);
                      startService(cacheIntent);
                      return true;
                    }
                  }
                  break outer;
                // Cancelling needs a bound cache service; without one the request falls through as
                // handled with no effect.
                case 13:
                  if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                      this.audioCacheService.cancelDownload(selected.uri);
                      return true;
                    }
                  }
                  break outer;
                // Groups 14 and 15 both play the track and record a Play event.
                case 14:
                case 15:
                  playTrackAt(itemId);
                  break;
                // Pause and stop act only on the track the service is currently playing from this
                // same playlist.
                case 16:
                  if (this.audioService != null && this.playlist != null
                      && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestoring(false);
                    actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                    return true;
                  }
                  break outer;
                case 17:
                  if (this.audioService != null && this.playlist != null
                      && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestoring(false);
                    actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                    return true;
                  }
                  break outer;
                // Resets saved progress. The track currently playing from this playlist is also
                // seeked to 0; for other tracks only the cache record resets, which needs the
                // bound cache service. The list is redrawn when something changed.
                case 18:
                  if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                      this.audioService.startPosition = 0;
                      this.audioService.setRestoring(false);
                      this.audioService.seekTo(0);
                      if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                      }
                      changed = true;
                    } else if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                      changed = true;
                    }
                    if (changed) {
                      RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                      if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                      }
                    }
                  }
                  break outer;
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19:
                  if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                      if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(selected.uri);
                        return true;
                      }
                      cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                      cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.FROM_URI", selected.uri);
                      startService(cacheIntent);
                      return true;
                    }
                  }
                  break outer;
                default:
                  return super.onContextItemSelected(item);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Audio", "Play", "Audio151890");
              return true;
            }
        }
      } else if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          selected.streamType.isLiveStream();
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls and list, restores dialog and refresh state, works out autoplay, and
   * obtains the playlist. If the manager is idle, a playlist that needs expanding is loaded from
   * its saved JSON and arrives later by broadcast; otherwise it is built straight from the track
   * resource arrays and shown. If the manager is busy, the playlist is left to its broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio151890_activity_title);
    // The controls layout is inflated into the stub, and the stub is hidden if inflation yields no
    // view.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    this.playlistView = findViewById(R.id.recycler);
    this.playlistView.setHasFixedSize(true);
    this.playlistLayoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.playlistLayoutManager);
    if (this.sourceId == -1) {
      this.sourceId = AppLabel.getSourceId(this);
    }
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A parcelled item marks an interrupted fetch, so gettingTrackInfo becomes true even when
      // the dialog flag was false.
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Autoplay is armed only on first creation and only when not opened from a notification.
    this.autoPlayPending = savedInstanceState == null && !fromNotification;
    if (!Audio151890_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandRequired(this, R.array.Audio151890_track_types, R.array.Audio151890_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        // A pending or visible track info dialog requests a maximum age of 0 instead of the usual
        // one.
        startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio151890/playlist_615938_57219_151890";
        Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio151890_track_files,
            R.array.Audio151890_track_titles, R.array.Audio151890_track_descriptions, R.array.Audio151890_track_types);
        withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withResources.shuffleMode = getShuffleMode();
        withResources.repeatMode = getRepeatMode();
        withResources.id = getClass().getName();
        this.playlist = withResources.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start while the manager is busy, expandability is computed here because no
        // saved flag exists.
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandRequired(this, R.array.Audio151890_track_types, R.array.Audio151890_track_files);
      }
      if (Audio151890_PlaylistManager.isExpanding(this)) {
        updateRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // Initial tints from the toolbar theme; onToolbarSwatchReady may replace them later.
    applyToolbarTheme(-1);
  }

  /**
   * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog shown
   * while details load. Closing dialog 2 in either way clears showingTrackInfo so it is not
   * reopened after recreation. Cancelling dialog 3 cancels the fetch and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
      case 3:
        {
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });
          return dialog;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar with its icon when sharing is enabled and removed
    // otherwise.
    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when a refresh is needed, and a deferred animation starts now
    // that the item exists.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshProgressing) {
        updateRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running fetch, drops the item and service references, and stops the blink ticker.
   */
  @Override
  protected void onDestroy()
  {
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    if (this.ticker != null) {
      this.ticker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll state is saved before re-expanding, so the list can return to the same row.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audio151890");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Share text comes from the service's now-playing text and public URI while it has a track,
      // else from the activity playlist's current item, else from the fallback label.
      case R.id.share:
        {
          String text = "";
          if (this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null && current.hasPublicUri()) {
              if (text.length() > 0) {
                text = text + " ";
              }
              text = text + current.uri;
            }
          } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = describeTrack(this.playlist.getCurrentItem());
          }
          String shareText = text.length() == 0
              ? getString(R.string.listening_to, AppLabel.getFallbackText(this, this.sourceId)) : text;
          Intent intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", shareText);
          startActivity(intent);
          handled = true;
          break;
        }
      // The shuffle items apply the mode without a toast and report unhandled, so the superclass
      // is still consulted.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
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
  protected void onPause()
  {
    super.onPause();
    // List position and playback state are saved on every pause.
    savePlaylistState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section is shown only when its text is non-empty; a missing title shows
    // track_has_no_title instead.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
              ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is applied in a posted runnable so it runs after the dialog content
            // is laid out.
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.streamType.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            this.pendingItem = item;
            Audio151890StreamInfoListener streamCallbacks = new Audio151890StreamInfoListener(this, item);
            MetadataFetchTask streamTask = new MetadataFetchTask(streamCallbacks);
            this.metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          onTrackInfoLoaded(item, StreamMetadata.empty());
          return;
        }
        this.pendingItem = item;
        Audio151890TrackInfoListener fileCallbacks = new Audio151890TrackInfoListener(this, item);
        if (item.isLocalAsset()) {
          AssetInfoTask fileTask = new AssetInfoTask(fileCallbacks);
          this.metadataTask = fileTask;
          try {
            String uri = item.uri;
            String folder = this.playlist.audioFolder;
            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves the URI as the path.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.metadataTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio151890BasicTrackInfo(this, item));
            }
            return;
          }
        }
        FileMetadataTask uriTask = new FileMetadataTask(fileCallbacks);
        this.metadataTask = uriTask;
        uriTask.execute(new String[] { item.uri });
        return;
      }
      if (this.handler != null) {
        this.handler.post(new Audio151890NoTrackInfo(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match those chosen in tryAssignSound; an empty grantResults array counts as not
   * granted. The pending state is cleared afterwards in every case, including requests handed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignSoundFromItem(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignSoundFromItem(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignSoundFromItem(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }

  /**
   * For expandable playlists the manager's stored status decides the next step: EXPANDED
   * re-expands from resources and SAVED reloads the saved JSON.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Audio151890_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here are the ones onCreate reads back; the scroll is captured only while the
   * info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressing);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds with the START action unless already bound or binding, registers the three local
   * receivers (playback state, ringtone result, playlist manager) only when not already
   * registered, then refreshes the controls. onStop undoes each of these.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceStarting) {
      this.serviceStarting = true;
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps059.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.broadcast.STATE_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.POSITION_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.TRACK_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    refreshControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved only when the manager is neither saving nor expanding.
    if (this.playlistExpandable && !Audio151890_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceStarting) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // View references are dropped so the next start finds the views again.
    this.titleView = null;
    this.seekBar = null;
    clearRefreshAnimation();
  }

  /**
   * A background of -1 leaves the controls colour unchanged, while the text colour always goes to
   * applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // The service is updated afterwards only when it exists and either has no playlist or the
        // same logical one; a service on another playlist is left alone.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager leaves its result in a static slot, read here.
        Playlist loadedPlaylist = Audio151890_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The stored modes override whatever the loaded playlist held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The loaded playlist is saved again through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          debugPlaying();
          refreshControls();
          debugSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTicker();
          }
          debugCache();
        }
        return;
      }
      // With no saved playlist to load, it is expanded from the track resources instead.
      if ("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio151890_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          debugCache();
        }
        clearRefreshAnimation();
        return;
      }
      // For ERROR broadcasts the status extra is parsed by name; only an expansion error stops the
      // refresh animation.
      if (!"com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              clearRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      debugCache();
    }
  }

  /**
   * Ignores every broadcast unless the service is on this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps059.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.STATE");
        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps059.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the pause button, stops the blink and zeroes the position before the
          // track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTicker();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            resetTicker();
            // Stopping blanks a shown title but leaves the no_track placeholder in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            debugPlaying();
            refreshControls();
            updatePlayPauseButtons(true);
            resetTicker();
            break;
          case Paused:
            // Pausing shows play and starts the blink of the current time.
            updatePlayPauseButtons(false);
            startTicker();
            break;
          default:
            break;
        }
        // The list is redrawn after every state change.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps059.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps059.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        debugSeekBar();
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        debugNowPlaying();
        String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder; a non-empty text arriving while the
        // service is stopped and a title is showing becomes blank.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // An ERROR broadcast shows its message in the title when it carries one.
      if (!"com.E.L.I.lab.dev3939.andapps059.broadcast.TRACK_CHANGED".equals(action)
          && "com.E.L.I.lab.dev3939.andapps059.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps059.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reconciles cache records with the files on disk and with the playback service on a background
   * thread, returning whether any record changed; onPostExecute redraws the list. It reaches the
   * playlist and both services through its activity field, and checks isCancelled on each item.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio151890 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && this.activity.audioCacheService != null) {
        boolean storageReady = ConnectivityChecker.isCacheAvailable();
        boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item stands in as the current item
          // for comparisons.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  // A record marked downloaded whose file is missing, or whose storage is
                  // unavailable, loses its downloaded flag.
                  if (!(storageReady && this.activity.isCachedFile(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (storageReady && this.activity.isCachedFile(cacheItem.fileName)) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemStatus status = cacheItem.status;
                // With auto-download on, queued items are queued again if cacheable and not live.
                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                  if (item.isCacheable() && !item.streamType.isLiveStream()) {
                    this.activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track's status mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged otherwise.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheItemStatus newStatus;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    service = this.activity.audioCacheService;
                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                  } else {
                    service = this.activity.audioCacheService;
                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.audioCacheService;
                  newStatus = CacheItem.CacheItemStatus.PAUSED;
                }
                service.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are reconciled with the files.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageReady && this.activity.isCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && this.activity.isCachedFile(cacheItem.fileName)) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task or an unchanged cache leaves the list as it is.
      if (!isCancelled() && changed && this.activity.playlistView != null) {
        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
