/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread, taking
 * one queued intent at a time through onHandleIntent by action. Each step records its progress
 * with setStatus, which keeps the status in a field and in SharedPreferences, so other components
 * can poll it through readStatus and its helpers. Results go out as broadcasts: loaded, expanded,
 * saved, or a single ERROR broadcast carrying the current status. The static currentPlaylist
 * carries the result of a LOAD or EXPAND into later EXPAND and SAVE requests, so a LOAD must
 * succeed first. A CANCEL is caught in onStartCommand as soon as it arrives, and it flags the
 * in-flight file or expander that the worker thread is checking.
 */
package com.privinor.hiphoprapmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio170238_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, by a CANCEL intent.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into the STATUS extra
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file currently being read or written, so that onStartCommand and onDestroy can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;        // must access only internally
    /**
     * Holds the running expander, so that a CANCEL or onDestroy can call cancel() on it while
     * expand() is working.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;    // must access only internally
    /**
     * Static, so the playlist outlives this service instance; set only after a successful load or
     * expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;                    // must access only internally

    static Playlist getCurrentPlaylist() {
        return Audio170238_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio170238_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The field is set first because broadcastError reads it; commit() writes synchronously, so a
     * readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;   // store status in this service
        SharedPreferences.Editor editor;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is always a constant
     * name written by setStatus, which valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPrefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        sharedPrefs = context.getSharedPreferences("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null &&
                sharedPrefs.contains("STATUS")) {
            String statusKey = sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusKey);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy in both of these checks, because an EXPAND run reads
     * currentPlaylist and may save it afterwards.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio170238_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio170238_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status goes LOADING here, then loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, and the failure broadcast below reports that value.
            if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // The filename extra is left out of the error broadcast when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Passing a maximum age of zero or less makes loadPlaylist accept a file of
                    // any age; the default of 86400000 ms is 24 hours.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested after loading, so a playlist read in full is still
                    // thrown away if a CANCEL arrived meanwhile, and currentPlaylist keeps its old
                    // value.
                    if (cancelled ||
                            (playlistFile != null  && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // If playlist is freshly loaded, send broadcast indicating playlist
                        // was loaded successfully
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // can read it through getCurrentPlaylist; the status stays FRESH from
                            // loadPlaylist.
                            Audio170238_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // send broadcast indicating loading failed.  Note that this broadcast is
                        // not sticky.
                        {
                            Intent failedIntent = new Intent();
                            failedIntent.setAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, which lets
                            // receivers tell an old file from a missing or unreadable one.
                            failedIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.STATUS", status.name());
                            failedIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(failedIntent);
                        }
                    }
                }
            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that the whole run works on a single playlist.
                Playlist initPlaylist = currentPlaylist;
                if (initPlaylist != null) {
                    String initPlaylistId = initPlaylist.id;

                    // All four resource-id extras must be given; a missing one reads as 0, which
                    // is not a valid resource id, so getStringArray below would throw.
                    final int filenamesResId = intent.getIntExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // A null name still passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename)) {
                        // SAVE_AFTER_EXPANDING is read only when the name is not empty, so an
                        // empty name never triggers a save.
                        saveAfter = intent.getBooleanExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;
                    // Catches a CANCEL that arrived before this intent was taken off the queue,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylist.id);
                    } else if (initPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expand() runs, so a CANCEL handled on
                            // the main thread can reach it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(initPlaylist.id,
                                    initPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filenamesArray = res.getStringArray(filenamesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] tracktypesArray = res.getStringArray(typesResId);
                                // The expander is built with the original id and title, and it
                                // takes the rest of its metadata from the initial playlist;
                                // expand() then receives the four arrays in file, title,
                                // description and type order.
                                playlistExpander.description = initPlaylist.description;
                                playlistExpander.author = initPlaylist.author;
                                playlistExpander.genre = initPlaylist.genre;
                                playlistExpander.artwork = initPlaylist.artwork;
                                expandedPlaylist = playlistExpander.expand(filenamesArray, titlesArray, descriptionsArray, tracktypesArray)
                                            .build();
                            }
                        }
                    }
                    // A result built before a cancel took effect is dropped. The !cancelled guard
                    // on the last branch keeps a run already reported at the early cancel check
                    // from also reporting ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // send broadcast indicating expanding succeeded. Note that this broadcast is
                        // not sticky.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status passes EXPANDED, then SAVING, then SAVED or ERROR_SAVING,
                            // and the expanded playlist replaces the current one before the
                            // broadcast and any save.
                            Audio170238_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            successIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(successIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // send broadcast indicating expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initPlaylistId);
                    }
                } else {
                    // No playlist has been loaded yet, so there is no id for the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio170238_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.CANCEL".equals(action)) {
                // no action handled here
            }
        }
    }

    /**
     * Returns a Playlist only when the file loads uncancelled, without failure, and within its age
     * limit; every other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The age is measured from before the read begins, so the time spent loading does
                // not count against the file.
                long startTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled file leaves the status at LOADING, and the caller's cancel check
                // then reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // Example: with the default 86400000 ms, a file stamped two hours before the
                    // start has an age of 7200000 and is FRESH; a timestamp later than startTime
                    // gives a negative age and is STALE unless the limit is zero or less.
                    long ageMillisecs = startTime - playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                            (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        // playlist file is within max age
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // playlist file is too old; do not use
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name, otherwise it reports ERROR_SAVING.
     * openFileOutput writes into the app's private files directory, so the name must be a plain
     * file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL can mark it, and copied to a local used through
            // the rest of the write; onDestroy leaves a save in progress alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            Playlist.PlaylistFile playlistFile = this.playlistFile;
            try {
                if (playlistFile != null) {
                    DataOutputStream out = null;
                    try {
                        // Marked WRITING before the file is opened, so that onDestroy sees the
                        // write as in progress.
                        playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                        out = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        if (out != null) {
                            playlistFile.write(out);
                            playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                        }
                    } catch (IOException e) {
                        // The file is marked FAILED, then the exception is rethrown to the outer
                        // catch, which prints it and falls through to ERROR_SAVING.
                        if (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                            playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        }
                        throw e;
                    } finally {
                        if (out != null) {
                            try {
                                // An exception from flush or close also ends in ERROR_SAVING, so
                                // SAVED is reported only after the data is closed on disk. The
                                // stream is closed even when the flush fails.
                                out.flush();
                            } catch (IOException e) {
                                throw e;
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only after the write, flush and close have all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                }
                // Returning here skips the error tail; any IOException instead falls through to
                // ERROR_SAVING below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each caller here sets the status first, because the STATUS extra is taken from the field;
     * filename and playlistId are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.privinor.hiphoprapmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the intent being handled. The intent still goes to super and is
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests as soon as they arrive
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The file gets its state set directly while the expander is told to cancel();
                    // the worker thread checks both through isCancelled().
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file being written during SAVING is not marked CANCELLED, while a read, or a write
        // outside SAVING, is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
                    playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // An expander that is still pending or running is cancelled, so expand() on the worker
        // thread can stop.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
