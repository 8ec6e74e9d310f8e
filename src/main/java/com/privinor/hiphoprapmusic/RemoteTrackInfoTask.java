/*
 * Reads a remote track's tags on a background thread with MediaMetadataRetriever and hands them to
 * the callback on the main thread. readTags and release come from TrackInfoTask. The retriever is
 * released on every path, and a track that cannot be read yields null.
 */
package com.privinor.hiphoprapmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final Callback callback;

    public RemoteTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** A network URL takes the retriever's form with request headers (none are needed). */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws a RuntimeException for a URL it cannot open or read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The first callback argument is always null here.
        this.callback.trackInfoReady(null, trackInfo);
    }
}
