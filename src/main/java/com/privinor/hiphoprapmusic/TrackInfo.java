/*
 * Plain holder with no behaviour, filled field by field by TrackInfoTask.readTags.
 */
package com.privinor.hiphoprapmusic;

/**
 * The tags the track info dialog shows for a file. A field is null where there is nothing to show.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
