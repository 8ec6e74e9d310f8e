package com.privinor.hiphoprapmusic;

/**
 * The details the track info dialog shows for a file: its tags and a description. A field is null
 * where there is nothing to show.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
