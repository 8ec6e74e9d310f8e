/*
 * Besides being the shared base type, it holds the helpers a file lookup uses around a
 * MediaMetadataRetriever. readTags is called once the data source is set, and release once every
 * read is done. ShoutcastInfoTask reports through its own callback instead.
 */
package com.privinor.hiphoprapmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track info lookups, so that the activity can keep whichever one runs in one
 * field and cancel it. P is what a lookup reads from and R what it finds. A cancelled lookup does
 * not call back: AsyncTask then runs onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives a file's details on the main thread; trackInfo is null when the file could not be
     * read. The tasks are given only the file, not its playlist item, so item is null.
     */
    public interface Callback {
        void trackInfoReady(AudioItem item, TrackInfo trackInfo);
    }

    /** The tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the file does not have, which is how a field ends
        // up null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** Frees the retriever's decoder. (Before API 29 the retriever is not AutoCloseable.) */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
