/*
 * Reads the tags of one bundled asset track in a background task and passes the result to the
 * callback, with null standing for an asset that could not be read.
 */
package com.privinor.hiphoprapmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its descriptor, which the task closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final Callback callback;

    public AssetInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** An asset is a stretch of the app's package file: the retriever reads only that stretch. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used. Try-with-resources closes it on success and on
        // failure alike, after the tags are read.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // The retriever throws a RuntimeException for data it cannot read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The first argument is always null here.
        this.callback.trackInfoReady(null, trackInfo);
    }
}
