/*
 * Shows a playlist of audio tracks in a list with a control panel (play, pause, previous, next,
 * shuffle, repeat, seek bar), and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. On creation it either asks the playlist manager service to
 * load a saved JSON playlist or builds one straight from string-array resources. Manager results,
 * player state changes and finished downloads come back through broadcast receivers that exist
 * only between onStart and onStop. Shuffle and repeat choices persist in one shared preferences
 * file and are copied onto both the activity's playlist and the service's. Ringtone, notification
 * and alarm requests pass through a write-settings step and a storage-permission step, and track
 * details are fetched by an async task behind a progress dialog, then shown in a second dialog.
 */
package com.privinor.hiphoprapmusic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.ArrayList;

public class Audio170238 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Returned as the analytics activity type; the value is only a label.
     */
    static final String tag = "Audio";
    /**
     * Preference key for the playlist's current track index, written by saveListPosition.
     */
    private static final String lastTrackTag = "currentTrack";
    /**
     * Static, so every instance of this activity shares the same value.
     */
    private static boolean debugLogging = true;
    /**
     * Preference key for the first fully visible list row; saveListPosition writes it and
     * refreshAdapter scrolls back to it.
     */
    private static final String indexTag = "listIndex";
    /**
     * File name passed to the playlist manager on every load, expand and save request, so all
     * three act on the same stored playlist.
     */
    private static final String fileName = "Audio170238_playlist.json";
    /**
     * Starts at -1 and is set in onCreate to this class's position in the activity_000_classes
     * array; it stays -1 when no entry matches, and it picks the activity label used in share
     * text.
     */
    int parentIndex = -1;
    /**
     * Preference key for the name of the playlist's playback state, written by saveListPosition.
     */
    private static final String statusTag = "playerState";
    /**
     * Used to build the package URI that opens this app's page in the system write-settings
     * screen.
     */
    private static final String packageName = "com.privinor.hiphoprapmusic";
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Dialog id of the indeterminate progress dialog shown while track details are fetched;
     * preparing it is what starts the lookup.
     */
    private static final int GET_TRACK_INFO = 3;
    /**
     * Dialog id of the dialog that shows the fetched track details.
     */
    private static final int TRACK_INFO = 2;

    /**
     * Checked when the playback service connects and in refreshAdapter; when set, track 0 is
     * played and the flag cleared. onCreate clears it on every creation.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is built or when the refresh
     * action is removed, which is why the progress spinner may have to wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once it does. Kept in saved state so a rotation does not lose it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when a saved playlist file exists; it decides whether the playlist is loaded on create
     * and restart and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; only a saved, expandable playlist offers
     * it.
     */
    private boolean needRefreshAction;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Control panel background colour taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * True between the cache service connecting and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * These flags gate the context menu entries and their handlers: with the values set here no
     * ringtone, notification or alarm entries are added, and sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false the share item is removed from the options menu; when true it is forced to show
     * as an action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Request codes 1 to 3 are used both for the runtime storage permission request and to choose
     * the RingtoneManager sound type once it is granted.
     */
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;
    /**
     * Result code of the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The request code and track index waiting on a permission dialog or the settings screen; -1
     * in both means nothing is waiting. Every dismiss, denial and completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * Active and inactive tints for the control icons; applyThemeColors replaces both from the
     * toolbar theme or swatch.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Set when the playback service connects and cleared in onDestroy; almost every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheMonitor cacheMonitor;
    /**
     * The list shown in the recycler view. It may be the very instance held by the service
     * (adopted when the service connects) or a list replaced by the playlist manager receiver.
     */
    private Playlist playlist;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The four receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The seek bar and title views are looked up lazily; onStop nulls seekBar and titleView so the
     * next lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One background cache reconciliation per cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text put in the title view. It survives recreation through saved state and is compared
     * with the no-track text to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * A single Toast reused by showToast, so a new confirmation replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Handler bound to the looper of the thread that constructs the activity; dialog and toast
     * work from async callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the current-time label takes on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; saved while the dialog is open and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog; each null or empty one hides its
     * heading, divider and text, except the title, which falls back to a no-title message.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a lookup is in flight. It is saved as
     * a Parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose metadata lookup returned nothing; that stream is then shown
     * with empty metadata rather than queried again. Volatile because the lookup callback writes
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open; OK and cancel clear it, and it is
     * saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Reconciles the activity's playlist with the service's once bound. A non-empty service list
     * that matches the activity's wins, so the service's instance (with its current index and
     * state) becomes the activity's and the adapter's list. An empty or missing service list
     * receives the activity's list instead. A non-matching service list is left alone, and the
     * activity then shows its own list while the service plays another.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the current-time label blink, the same cue the Paused
            // broadcast gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over resets the service's start index to 0 and turns auto-play
                        // off, as every other hand-over in this activity does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected is carried out now by starting
                // the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The stored shuffle and repeat modes are redrawn now that the service can also be
            // asked.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the shared cache service at this activity's cache file and then starts a cache
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The literal is never empty, so this branch always runs.
            if ("Audio170238_cache.dat".length() > 0) {
                if ((cacheService.loadedFileName != null) && (cacheService.loadedFileName.length() != 0)) {
                    // When another screen's cache file is loaded, this activity's file is recorded
                    // as pending and the loaded one is saved under its own name.
                    if (!"Audio170238_cache.dat".equals(cacheService.loadedFileName)) {
                        // Save the currently loaded cache before switching to this activity's cache file
                        cacheService.pendingFile = "Audio170238_cache.dat";
                        cacheService.save(cacheService.loadedFileName);
                    } else {
                        // The right file is already loaded, so nothing is left pending.
                        cacheService.pendingFile = "";
                    }
                } else {
                    // No file loaded yet: load this activity's cache file directly.
                    cacheService.load("Audio170238_cache.dat");
                }
            }
            // A new task is made on each connection; the owner field gives it the playlist and
            // both services.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio170238.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the monitor ties it to the lifetime of this connection.
            cacheMonitor = null;
        }
    };

    /**
     * Each run flips the current-time label once between visible and invisible; startBlinking
     * schedules it and stopBlinking removes it and restores visibility.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and draws it on the seek bar and time label. It
     * posts itself again only while the service is playing, so a pause or stop ends the loop and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00 and the seek
                    // bar is given -1, which it clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return tag;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared helper with the theme name "material" whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is scanned in onCreate to find this activity's parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A text colour of -1 means the swatch gave none, so the panel background is left unchanged;
     * the icon colour then goes to applyThemeColors, which also treats -1 as "resolve from the
     * toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int toolbarIconColor) {
        if (toolbarTextColor != -1) {
            toolbarColor = toolbarTextColor;
            LinearLayout panel = findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarIconColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the playlist index, which onContextItemSelected reads back. Nothing is added for an
     * invalid index. The track-info entry needs an item at that index, and the ringtone entry also
     * needs a phone-capable device.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && isPhoneDevice() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index put there by onCreateTrackContextMenu, and -1 goes to
        // the base class. Groups 1 to 3 start the permission flow for ringtone, notification and
        // alarm; 4 shares; 6 fetches track info; 11 to 19 download, cancel, play, pause, stop,
        // rewind and delete. An unknown group also goes to the base class.
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed == true) {
                        // With settings write access the storage permission is asked for next;
                        // otherwise the user is sent to the system settings screen first, and
                        // onActivityResult carries on with the stored request.
                        if (canWriteSettings() == true) {
                            requestWritePermission(REQUEST_WRITE_RINGTONE_PERMISSION, index);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed == true) {
                        if (canWriteSettings() == true) {
                            requestWritePermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed == true) {
                        if (canWriteSettings() == true) {
                            requestWritePermission(REQUEST_WRITE_ALARM_PERMISSION, index);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed == true) {
                        Intent msg = null;
                        if (this.playlist != null) {
                            // Share text for the chosen row; when describeTrack gives an empty
                            // string the activity's label is used instead.
                            AudioItem trackItem = this.playlist.getItem(index);
                            if (trackItem != null) {
                                String msgBody = describeTrack(trackItem);
                                if (msgBody.length() == 0) {
                                    msgBody = getString(R.string.listening_to,
                                            ActivityLabels.labelFor(this, this.parentIndex));
                                }
                                msg = new Intent(Intent.ACTION_SEND);
                                msg.setType("text/plain");
                                msg.putExtra(Intent.EXTRA_TEXT, msgBody);
                            } else {
                                // No item at that index: the user sees an error and nothing is
                                // shared.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (msg != null) {
                            startActivity(msg);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // The item is stored before showDialog, because preparing the progress
                            // dialog starts the lookup from pendingItem.
                            this.pendingItem = trackItem;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        // Only downloadable, non-live tracks are fetched. With the cache service
                        // bound it is called directly; otherwise the service is started with the
                        // URI. Group 11 asks for autoplay (true in the intent, true as the last
                        // argument) and group 12 does not; AudioCacheServiceReceiver plays the row
                        // when the download broadcast carries AUTOPLAY.
                        if ((trackItem != null) && (trackItem.isDownloadable() == true) &&
                                (trackItem.type.isLive() == false)) {
                            if (this.cacheService != null) {
                                this.cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.privinor.hiphoprapmusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if ((trackItem != null) && (trackItem.isDownloadable() == true) &&
                                (trackItem.type.isLive() == false)) {
                            if (this.cacheService != null) {
                                this.cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.privinor.hiphoprapmusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            // A cancel goes to the downloader only while the cache entry is
                            // DOWNLOADING; the request is sent through the cache service's
                            // context.
                            if ((this.cacheService.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheState state = this.cacheService.cache.getState(uri);
                                if ((state != CacheState.QUEUED) && (state == CacheState.DOWNLOADING)) {
                                    Intent intent = new Intent("com.privinor.hiphoprapmusic.FileDownloader.action.CANCEL",
                                            null, this.cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", uri);
                                    this.cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both restart playback at the chosen index.
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; otherwise the selection is taken as handled
                    // and nothing is sent.
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Rewinds a track to 0. The current track in the service is also seeked; any
                    // other track only has its saved cache progress reset. The rows are redrawn
                    // only when something was reset.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed == true) {
                            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            if (this.cacheService != null) {
                                // Deletes the cached file, through the bound service when
                                // available and otherwise by starting it with a DELETE intent.
                                this.cacheService.delete(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.privinor.hiphoprapmusic.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.hiphoprapmusic.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns straight away, skipping the handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio170238_activity_title);

        // Inflates the control panel into the stub. NO_ID lets the inflated root keep the id from
        // its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because their visibility is swapped often; the other
        // buttons only need this activity as their click listener.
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

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }


        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        this.recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when the adapter's content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean restoreTrackInfo = false;
        // Finds this class in the parent's class list by comparing full names. For example, with
        // package "p" and entry "Audio170238", the candidate "p.Audio170238" must equal
        // getClass().getName(); the first match's position becomes parentIndex.
        if (this.parentIndex == -1) {
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            int classIndex = -1;
            String thisClass = getClass().getName();
            int count = parentClasses.length;
            String classPrefix = getPackageName() + ".";
            for (int i = 0; i < count; ++i) {
                if (thisClass.equals(classPrefix + parentClasses[i])) {
                    classIndex = i;
                    break;
                }
            }
            this.parentIndex = classIndex;
        }

        // Restores track-info state, status text and menu flags. A saved pendingItem means a
        // lookup was running, so restoreTrackInfo makes the playlist load skip its 24-hour
        // freshness limit.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoreTrackInfo = true;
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
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Chooses how the playlist appears. When the manager is idle, a saved playlist is loaded
        // in the background with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000), or 0 while
        // track info is open or being restored; without a saved file the list is built from
        // resources at once. When the manager is busy, its pending result arrives through
        // PlaylistManagerReceiver.
        this.pendingRefresh = false;
        if (Audio170238_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isSaved(this);
            if (this.playlistExpandable == true) {
                this.needRefreshAction = true;
                long refreshAge = 0;
                if ((this.showingTrackInfo == false) && (restoreTrackInfo == false)) {
                    refreshAge = 86400000L;
                }
                loadPlaylist(refreshAge);
            }
            else {
                // Builds the playlist from four parallel resource arrays of files, titles,
                // descriptions and types, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio170238/playlist_643555_652434_170238";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                builder.setResources(
                        resources.getStringArray(R.array.Audio170238_track_files),
                        resources.getStringArray(R.array.Audio170238_track_titles),
                        resources.getStringArray(R.array.Audio170238_track_descriptions),
                        resources.getStringArray(R.array.Audio170238_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are derived from whether a
            // saved file exists; after recreation they come from the saved state read above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isSaved(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner; if the menu is not built yet, the request is
            // deferred.
            if (Audio170238_PlaylistManager.isExpanding(this) == true) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys then change music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the icon colours resolve from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the action bar or removed, depending on shareMenuVisible. The
        // refresh item is kept only for a saved playlist, and a spinner requested before the menu
        // existed is shown on it now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible == true) {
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
        if (this.needRefreshAction == true) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady == true) {
                showProgressIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSub = shuffle.getSubMenu();
            if (shuffleSub != null) {
                int shuffleId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleSub.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each repeat mode checks its own entry; anything unexpected leaves "off" checked.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSub.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so those items also reach the base class; the repeat
     * cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String msgBody = "";
                // Share text prefers the service's loaded track: the listening_to text with its
                // title, unless the title is empty or the no-track text, then a space and the URI
                // when the item shows it. Without a loaded track the playlist's current row is
                // described, and an empty result falls back to the activity label.
                if ((this.audioService != null) && (this.audioService.isTrackLoaded() == true)) {
                    String title = this.audioService.getTitle();
                    if ((title != null) && (title.length() > 0) &&
                            (title.equals(getString(R.string.no_track)) == false)) {
                        msgBody = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.showsUri())) {
                        if (msgBody.length() > 0) {
                            msgBody += " ";
                        }
                        msgBody += currentTrack.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    msgBody = describeTrack(this.playlist.currentItem());
                }
                if (msgBody.length() == 0) {
                    msgBody = getString(R.string.listening_to, ActivityLabels.labelFor(this, this.parentIndex));
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, msgBody);
                startActivity(msg);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshAdapter can scroll back once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // Always answers with a no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is keeping state; onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is saved, and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo == true) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The visible row and the playback position are saved each time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        // Runs only for a saved playlist. If the manager has an expanded list ready it is expanded
        // again; if only a saved file is ready it is reloaded with a 24-hour maximum age. Any
        // other status does nothing.
        super.onRestart();
        if (this.playlistExpandable == true) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio170238_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds the playback service once (PLAYER_TYPE 0) unless a bind is already live or
        // pending, binds the cache service, registers the four receivers, then draws the seek bar
        // from whatever service state is known.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((this.serviceBound == false) && (this.serviceBinding == false)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.privinor.hiphoprapmusic.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.privinor.hiphoprapmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheBound == false) {
            bindService(new Intent("com.privinor.hiphoprapmusic.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state changes, now-playing text, position, track change and errors.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privinor.hiphoprapmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privinor.hiphoprapmusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privinor.hiphoprapmusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        // Download-finished and already-cached notices; both can carry AUTOPLAY.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.hiphoprapmusic.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, intentFilter);
        }
        // Playlist manager results for this activity: loaded, not loaded, saved, expanded and
        // error.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, stops the cache
        // task, unbinds both services, unregisters all receivers, drops cached views and clears
        // the spinner along with any deferred spinner request.
        super.onStop();
        if (this.playlistExpandable == true) {
            if (Audio170238_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting for its connection, or one whose service disconnected, is released too.
        if ((this.serviceBound == true) || (this.serviceBinding == true)) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound == true) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Removing the dialog, not just dismissing it, makes the next showDialog
                        // create it again, so onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            // Each section below is shown only when its field is non-empty; otherwise its heading,
            // divider and text are all hidden.
            if ((this.showingTrackInfo == true) && (this.trackInfoView != null)) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistTitle = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumTitle = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearTitle = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View scTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View scDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (scTitle != null) {
                        scTitle.setVisibility(View.VISIBLE);
                    }
                    if (scDivider != null) {
                        scDivider.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(this.trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scTitle != null) {
                        scTitle.setVisibility(View.GONE);
                    }
                    if (scDivider != null) {
                        scDivider.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                View descriptionTitle = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the stored offset is applied after layout, when the
                            // description's height is known.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO) {
            final AudioItem pending = this.pendingItem;
            if (pending != null) {
                if (pending.type.isLive() == true) {
                    // A stream whose last lookup came back empty is not queried again; it gets
                    // empty metadata at once.
                    if (isNewBadHtml(pending.uri)) {
                        this.pendingItem = pending;
                        ShoutcastInfoTask.Callback shoutcastCallback = new ShoutcastInfoTask.Callback() {
                            @Override
                            public void shoutcastInfoReady(String url, StreamMetadata data) {
                                // A null result marks this URL as bad, and the dialog still opens
                                // with empty metadata.
                                if (data == null) {
                                    lastBadHtml = url;
                                    data = StreamMetadata.empty();
                                }
                                AudioItem current = pendingItem;
                                // A result is ignored if the user has since cancelled or started a
                                // lookup for another stream.
                                if ((current != null) && current.uri.equals(url)) {
                                    showTrackInfo(current, data);
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pending.uri });
                    }
                    else {
                        showTrackInfo(pending, StreamMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = pending;
                    TrackInfoTask.Callback infoCallback = new TrackInfoTask.Callback() {
                        @Override
                        public void trackInfoReady(AudioItem item, TrackInfo trackInfo) {
                            removeDialog(GET_TRACK_INFO);
                            infoTask = null;
                            pendingItem = null;
                            if (trackInfo != null) {
                                trackInfoTitle = trackInfo.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoDescription = pending.description;
                            } else {
                                trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = null;
                                trackInfoDescription = null;
                            }
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO);
                        }
                    };
                    // Asset tracks are opened by path inside the app's assets; for example, folder
                    // "music" and URI "a.mp3" open "music/a.mp3", and an empty or null folder uses
                    // the URI alone.
                    if (pending.isAsset() == true) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.infoTask = assetTask;
                        try {
                            String uri = pending.uri;
                            // A lookup restored after rotation may run before the saved list is
                            // loaded again; the folder is then unknown and treated as null.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folder != null) && (folder.equals("") == false)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            // Removing the dialog and showing the error are posted so they run
                            // after the dialog being prepared has been shown.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO);
                                        Toast.makeText(Audio170238.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCallback);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[] { pending.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO);
                        Toast.makeText(Audio170238.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
    }

    private void saveListPosition() {
        // Stores the first fully visible row (0 when no row is fully visible) with the playlist's
        // state name and current index. commit writes synchronously, so the values exist before
        // the activity may be killed.
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(indexTag, currentIndex);
                    if (this.playlist != null) {
                        editor.putString(statusTag, this.playlist.playbackState.name());
                        editor.putInt(lastTrackTag, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted!
                    setTrackAs(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted!
                    setTrackAs(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted!
                    setTrackAs(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to load the saved file; the age limit is passed in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long refreshAge) {
        Intent intent = new Intent("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.LOAD", null,
                this, Audio170238_PlaylistManager.class);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", Audio170238.fileName);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAge);
        startService(intent);
    }

    /**
     * Hands the manager an empty template (same key as the resource-built list in onCreate, and
     * the stored modes) through its static setter before starting it, so the template is in place
     * when the expand request is processed. The manager gets the ids of the four track arrays and
     * is told to save afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio170238_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio170238/playlist_643555_652434_170238";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio170238_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio170238_track_files);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio170238_track_titles);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio170238_track_descriptions);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio170238_track_types);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", Audio170238.fileName);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.SAVE", null,
                this, Audio170238_PlaylistManager.class);
        intent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", Audio170238.fileName);
        Audio170238_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use (this activity serves as its context and both listeners) or
     * gives it the new list, then scrolls to the saved row, 0 when none was saved. With a refresh
     * pending, track 0 starts only if the service has finished, or is paused on a different
     * playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
            if (listAdapter == null) {
                listAdapter = new PlaylistAdapter(this, this,
                        this, this.playlist);
                this.recyclerView.setAdapter(listAdapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(indexTag, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if ((this.pendingRefresh == true) && (this.playlist != null) && (this.audioService != null)) {
                boolean playingCurrentList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isFinished() || (this.audioService.isPaused() && (playingCurrentList == false))) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * True only when the service's playlist matches this activity's. It gates broadcast handling,
     * the pause button, seeking and previous/next delegation.
     */
    private boolean isPlaybackActive() {
        if ((this.audioService != null) && (this.playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            return this.playlist.matches(servicePlaylist);
        }
        return false;
    }

    /**
     * Sets the current index on the activity's list, then reads the item from the adapter's list.
     * Only when that item exists and the service is known is the whole list handed to the service
     * and a play intent sent with the index. titleView is dropped so the next seek bar update sets
     * the title; an unbound service is bound with the same intent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (playlistAdapter != null) {
            currentItem = (playlistAdapter.playlist != null) ? playlistAdapter.playlist.getItem(position) : null;
        }
        if ((currentItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.privinor.hiphoprapmusic.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (this.serviceBound == false) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings() == true) {
                if ((this.pendingRequestCode != -1) && (this.pendingIndex != -1)) {
                    requestWritePermission(this.pendingRequestCode, this.pendingIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Callbacks for UI buttons. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.privinor.hiphoprapmusic.extra.TRACK_INDEX", index);
                    intent.putExtra("com.privinor.hiphoprapmusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the request, then either acts at once (permission already held) or asks for
     * WRITE_EXTERNAL_STORAGE, first through a rationale dialog when the system says one should be
     * shown. A granted answer reaches onRequestPermissionsResult, which calls setTrackAs with the
     * stored index.
     */
    private void requestWritePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String request = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, which matches the requestCode this
                                    // method was called with.
                                    ActivityCompat.requestPermissions(Audio170238.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelHandler =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    };
                showConfirmDialog(request, handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held: the track is set straight away and the pending values
            // cleared.
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM_PERMISSION:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Explains why settings access is needed; OK opens the system write-settings page for this
     * package, and the outcome comes back to onActivityResult as REQUEST_WRITE_SETTINGS. Cancel
     * and back forget the request.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        String request = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelHandler =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
            };
        showConfirmDialog(request, handler, cancelHandler);
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends the track to SetRingtoneService with its folder and sound type. External storage must
     * be mounted, the index valid and the track not a live stream, and a ringtone also needs a
     * phone-capable device. Each failed check shows its own message.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex) == true) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive() == false) {
                        if (isPhoneDevice() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(Audio170238.this,
                                    SetRingtoneService.class);
                            setIntent.putExtra("com.privinor.hiphoprapmusic.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.privinor.hiphoprapmusic.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            setIntent.putExtra("com.privinor.hiphoprapmusic.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundType = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundType),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundType),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types used in this class; any other value
     * throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /** Builds the "listening to" share text for a track. */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /** Fills the track info fields for a stream item from its metadata. */
    private void setStreamInfo(AudioItem item, StreamMetadata metadata) {
        // Compares against the shared empty instance by reference. Real metadata puts the current
        // song two line breaks under the item title, and builds a five-line block: online when
        // status is non-zero, current and unique listeners, peak, maximum and bitrate.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            if (metadata.getCurrentSong().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + metadata.getCurrentSong();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Blank artist, album and year hide those sections, so a stream shows only title, stream
        // block and description.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the handler, because the
     * metadata callback may run off the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);
                    setStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL whose last lookup came back empty; for example, after
     * "u" failed, isNewBadHtml("u") is false and any other URL gives true.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    /** Set the mode of shuffling/sequential play for the playlist. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean synced = false;
                Playlist current = this.playlist;
                if ((current != null) && (current.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (current.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    // A separate copy, so later reshuffling of one list does not change the
                    // other's order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    synced = true;
                }
                if (synced == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.privinor.hiphoprapmusic.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((confirmation != null) && (confirmation.length() > 0)) {
            showToast(confirmation);
        }
    }

    /** Set the mode of repeat for the playlist and/or service. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.privinor.hiphoprapmusic.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((confirmation != null) && (confirmation.length() > 0)) {
            showToast(confirmation);
        }
    }

    /**
     * Reads the stored name with OFF as the default; a stored name that is not a RepeatMode makes
     * valueOf throw. The playlist, then the service, then OFF are used only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privinor.hiphoprapmusic.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privinor.hiphoprapmusic.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active colour; any other mode resets the
     * drawable and gives it the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unexpected value get the plain repeat icon in the inactive colour; ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service is playing this activity's list; otherwise play is
        // shown, so exactly one of the two is visible when both exist.
        boolean showPause = playing && isPlaybackActive();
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
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 resolves the icon colour from the toolbar theme (keeping the old value when the theme is
     * missing); any other value is used as is. The inactive colour is derived from it. Shuffle and
     * repeat start inactive here, and updateIndicators later turns the active one on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getIconColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            this.iconColor = color;
        }
        this.inactiveIconColor = this.iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveIconColor(
                    ThemeUtils.themedContext(this, toolbarTheme), this.iconColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.iconColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.iconColor);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and reused, so a quick run of confirmations shows only
            // the latest.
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
     * The time and title setters look their view up only when the field is null, so views dropped
     * in onStop are found again on the next call.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // The text is recorded even when the title view is missing, so it is saved and can be
        // shown later.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        // Settings write access is granted at install before Android 6.0 (API 23), so only newer
        // devices need the runtime check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone; only a reported PHONE_TYPE_NONE, as
        // on a Wi-Fi-only tablet, returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts an indeterminate spinner on the refresh item, or defers it until onCreateOptionsMenu
     * when the item does not exist yet.
     */
    private void showProgressIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The running flag makes sure only one blink is scheduled at a time.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.task, this.blinker.interval);
                this.blinker.running = true;
            }
        }
    }

    /**
     * Does nothing when the time label was never looked up; otherwise it cancels the blink and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.handler.removeCallbacks(this.blinker.task);
            this.blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and resets the time label to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound and the file at its path for this URI exists on
     * disk.
     */
    private boolean isCached(String uri) {
        return (this.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /** Hands a freshly loaded playlist to the service, keeping the current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the activity's list is the service's list, or equal field by field, the service's
        // current track is assumed to be in place. Otherwise a new list the service list does not
        // match is not handed over at all. A match keeps the service's index when it still points
        // at the playing item; else the item is searched for by equality, then by case-insensitive
        // URI. For example, a track playing at index 3 that moved to 5 becomes index 5. The
        // service's playback state is copied onto the new list before the hand-over.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current instanceof Playlist) {
                    same = ObjectUtils.equal(servicePlaylist.key, current.key)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                if (same == false) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Only copied when the service already had a list; a service without one simply
                // receives the new list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /** Refreshes the seek bar, time labels and play/pause buttons from the service. */
    private void updateSeekBar() {
        // Always looks the seek bar up again, since onStop drops it. The bar is enabled only while
        // the service plays this list. With a track loaded it takes the duration as maximum, the
        // title when titleView was dropped, and the current position (-1 shows 0), and starts the
        // one-second updater while playing.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlaybackActive())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded() == true) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying() == true) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, and only while it plays this list; the
                        // time label follows the drag even otherwise.
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlaybackActive() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(
                                    TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follow the service's playing flag, checked against
                // this playlist inside updatePlayPauseButtons.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.hiphoprapmusic.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
            } else if ("com.privinor.hiphoprapmusic.SetRingtoneService.ERROR".equals(action) == true) {
            }
        }
    }

    /**
     * A download asked to play when done (AUTOPLAY) plays its row once the file is in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the downloaded and the already-in-cache notices are handled here. With AUTOPLAY
            // set, the first row whose normalised URI matches case-insensitively is played.
            String uri = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FROM_URI");
            if (intent.getBooleanExtra("com.privinor.hiphoprapmusic.extra.AUTOPLAY", false) && (playlist != null)) {
                for (int index = 0; index < playlist.size(); index++) {
                    if (AudioItem.normalize(uri).equalsIgnoreCase(AudioItem.normalize(playlist.getUri(index)))) {
                        playTrack(index);
                        break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another screen's playback cannot change these controls.
            String action = intent.getAction();
            if (isPlaybackActive() == true) {
                if ("com.privinor.hiphoprapmusic.broadcast.STATE_CHANGED".equals(action) == true) {
                    String playbackName = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.STATE");
                    intent.getIntExtra("com.privinor.hiphoprapmusic.extra.PLAYER_TYPE", 0);
                    // The state name must be an AudioService.PlaybackState constant, or valueOf
                    // throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackName);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the time.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and shows play; the title is blanked unless it
                        // already shows the no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) &&
                                    (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTitleText("");
                            }
                            break;

                        // Playing refreshes the whole seek bar, which also restarts the one-second
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Any state change redraws the rows.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.hiphoprapmusic.broadcast.POSITION_CHANGED".equals(action) == true) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.privinor.hiphoprapmusic.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.privinor.hiphoprapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                    String status = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text; while stopped with some other title
                    // showing, new text blanks the title instead.
                    if ((status == null) || (status.length() == 0)) {
                        status = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false)) {
                            status = "";
                        }
                    }
                    setTitleText(status);
                } else if ("com.privinor.hiphoprapmusic.broadcast.TRACK_CHANGED".equals(action) == true) {
                } else if ("com.privinor.hiphoprapmusic.broadcast.ERROR".equals(action) == true) {
                    // Errors replace the title text.
                    String error = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's list with the stored repeat and shuffle
            // modes, sync it into the service and redraw. checkPlayback is taken before the swap,
            // so it tells whether the service was free or playing the old list; in that case the
            // new list is given to the service too.
            boolean checkPlayback;
            String action = intent.getAction();
            if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                checkPlayback = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList = Audio170238_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // A loaded list is saved again so the file holds the applied modes.
                    savePlaylist();
                    if (checkPlayback == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service playing this list makes the time label blink again.
                    if ((audioService != null) && isPlaybackActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                checkPlayback = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList = Audio170238_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // No save here, since the expand request already asked the manager to save.
                    if (checkPlayback == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no list to hand over.
                hideProgressIndicator();
            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING
                    // clears the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches cache records against the playlist on a background thread, through the owner's
     * fields. Entries marked downloaded whose file is gone, or whose storage is unavailable, are
     * unmarked. With the player known, auto-cache starts queued downloads, stale PLAYING or
     * STREAMING marks become STOPPED, and the playing track is marked PLAYING, STREAMING or
     * PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio170238 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            if ((this.owner.playlist != null) && (this.owner.cacheService != null)) {

                String externalState = Environment.getExternalStorageState();
                // A read-only mount still counts, because files only need to be checked, not
                // written.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState);

                boolean download = DownloadSettings.isAutoCache();
                if (this.owner.audioService != null) {
                    boolean playing = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, the placeholder item does not matter:
                    // every check that uses current also needs playing.
                    if (playing == true) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = this.owner.playlist.size();
                    // Each loop checks for cancellation so onStop ends the pass early.
                    for (int index = 0; (index < count) && (isCancelled() == false); ++index) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = false;
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                String itemUri = AudioItem.normalize(item.uri);
                                String playingUri = AudioItem.normalize(currentItem.uri);
                                current = itemUri.equalsIgnoreCase(playingUri);
                            }
                            if (this.owner.cacheService.hasItem(uri) == true) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // Downloaded but not readable now (storage gone or file missing):
                                // the record is unmarked.
                                if (cacheItem.downloaded && !(storageAvailable && this.owner.isCached(uri))) {
                                    this.owner.cacheService.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued items are fetched here only when auto-caching is on and
                                // the track is downloadable and not live.
                                if ((download == true) && (state == CacheState.QUEUED)) {
                                    if ((item.isDownloadable() == true) && (item.type.isLive() == false)) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheState.PLAYING) ||
                                                    (state == CacheState.STREAMING)) &&
                                                   ((playing == false) || (current == false))) {
                                    this.owner.cacheService.setState(uri, CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // Marks the track the service is on: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if ((playing == true) && (current == true)) {
                                if (this.owner.audioService.isPlaying() == true) {
                                    if (this.owner.audioService.isStreaming() == true) {
                                        this.owner.cacheService.setState(uri, CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        this.owner.cacheService.setState(uri, CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (this.owner.audioService.isPaused() == true) {
                                    this.owner.cacheService.setState(uri, CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded check runs.
                    int count = this.owner.playlist.size();
                    for (int index = 0; (index < count) && (isCancelled() == false); ++index) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.hasItem(uri)
                                    && this.owner.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && this.owner.isCached(uri))) {
                                this.owner.cacheService.setDownloaded(uri, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean notify = (Boolean)result;
            // Redraws only when the pass was not cancelled and changed some cache record.
            if ((isCancelled() == false) && (notify == true) && (this.owner.recyclerView != null)) {
                RecyclerView.Adapter listAdapter = this.owner.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
