/*
 * Owns a single MediaPlayer and drives it from intent actions. START, PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS arrive through onStartCommand, and the player's prepared, completion and error
 * callbacks move playback on. Every change of track, title, state, position or error goes out as a
 * broadcast. The playlist, set by a bound client, picks the next and previous index and holds a
 * copy of the playback state and repeat mode. play always releases the old player before making a
 * new one, so at most one player exists, and prepared guards every call that needs a prepared
 * player.
 */
package com.privinor.hiphoprapmusic;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the actions below and bound by the
 * player screen; every change is broadcast to the screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.privinor.hiphoprapmusic.audio.action.";
    private static final String BROADCAST = "com.privinor.hiphoprapmusic.broadcast.";
    private static final String EXTRA = "com.privinor.hiphoprapmusic.extra.";

    /** The track that START plays when auto-play is on. */
    public int startIndex;
    /**
     * Only START looks at this; when it is false, START does nothing.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next release; position, duration and seeking depend on it.
     */
    private boolean prepared;
    /**
     * The item being prepared, played or paused; null after stop.
     */
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if ((ACTION + "START").equals(action)) {
            if (this.autoPlay) {
                play(this.startIndex);
            }
        } else if (getPlayAction().equals(action)) {
            // A missing or invalid TRACK_INDEX falls back to startIndex; with no extra the index
            // is -1, which is never valid, so startIndex plays.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if ((this.playlist == null) || !this.playlist.isValidIndex(index)) {
                index = this.startIndex;
            }
            // PLAY of the paused current track resumes it.
            if ((this.playbackState == PlaybackState.Paused) && (this.playlist != null)
                    && AudioItem.sameTrack(this.currentItem, this.playlist.getItem(index))) {
                this.playlist.setCurrentIndex(index);
                // The paused player is still prepared, so start resumes from where it stopped
                // without preparing again.
                this.player.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE while preparing, stopped or already paused does nothing.
            if (this.playbackState == PlaybackState.Playing) {
                this.player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null) {
                // The playlist picks the index; a result of -1 leaves the current playback as it
                // is.
                int index = this.playlist.advance(Playlist.AdvanceSource.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null) {
                int index = this.playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        }
        // If the system kills the service, it is not recreated to deliver anything again.
        return START_NOT_STICKY;
    }

    /** Opens the track at index and starts it once prepared. */
    private void play(int index) {
        // When the playlist gives no item, play returns before release, so whatever is playing
        // carries on.
        AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Releasing first keeps a single player alive; the new player gets this service as its
        // prepared, completion and error listener.
        release();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                String folder = this.playlist.folder;
                if ((folder != null) && (folder.length() > 0)) {
                    // Asset URIs are relative to the playlist folder: folder music with uri a.mp3
                    // opens music/a.mp3, and an empty folder opens the uri as it is.
                    path = folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The caller may close the descriptor as soon as setDataSource returns, so it
                    // is closed right away.
                    descriptor.close();
                }
            } else {
                this.player.setDataSource(item.uri);
            }
            setPlaybackState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
                    item.title));
            // Returns at once; onPrepared, or onError, follows later for this player.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or an unusable URI stops playback and sends the error broadcast
            // instead of throwing.
            fail(getString(R.string.error_could_not_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** A finished track moves on by the repeat mode and the shuffle order. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // No playlist counts as no next track, so playback stops.
        int index = (this.playlist != null) ? this.playlist.advance(Playlist.AdvanceSource.TRACK_END) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = (this.currentItem != null) ? this.currentItem.title : "";
        fail(getString(R.string.error_could_not_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to another track.
        return true;
    }

    /** Stops first, so that the message stays on the screen after the stop. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        // Clearing the item makes a later PLAY start afresh rather than resume.
        this.currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
    }

    private void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // Reset even when there was no player, so the checks in seekTo, getPosition and
        // getDuration see no track.
        this.prepared = false;
    }

    private void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        if (this.playlist != null) {
            // Copies the state into the playlist, so readers of the list see the same state as the
            // service.
            this.playlist.playbackState = state;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Before the track is prepared, a seek is dropped silently and no position broadcast is
        // sent.
        if (this.prepared) {
            this.player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** The list keeps this service's playback state and repeat mode. */
    public void setPlaylist(Playlist playlist) {
        // The list takes this service's state and the service takes the list's repeat mode, so the
        // two agree from here on.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = this.playbackState;
            this.repeatMode = playlist.repeatMode;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept in both places; with no playlist, only the service holds it, until setPlaylist
        // replaces it with the list's mode.
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the mode reads as SEQUENTIAL.
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The current track's title, or no_track. */
    public String getTitle() {
        return (this.currentItem != null) ? this.currentItem.title : getString(R.string.no_track);
    }

    /** Prepared, playing or paused. */
    public boolean isTrackLoaded() {
        return this.prepared;
    }

    public int getPosition() {
        // -1 stands for no prepared track, here and in getDuration.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    /** Stopped: nothing is playing, paused or preparing. */
    public boolean isFinished() {
        return this.playbackState == PlaybackState.Stopped;
    }

    /** A remote file or a live stream plays from the network. */
    public boolean isStreaming() {
        return (this.currentItem != null) && !this.currentItem.isAsset();
    }
}
