/*
 * Describes one playlist track and its kind, and can travel between components as a Parcelable.
 * Tracks are compared in two ways: equals needs every field to match, while sameTrack matches only
 * the trimmed URI, ignoring case. AudioService uses sameTrack to decide whether a PLAY resumes the
 * paused track.
 */
package com.privinor.hiphoprapmusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file (URL) or a live stream (URL).
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, as named in the track types array. */
    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "asset", "remote" or "live", in any case; anything else is an asset. */
        public static Type parse(String name) {
            for (Type type : values()) {
                // The input is trimmed and compared ignoring case, so " Remote " gives REMOTE;
                // null, blank or unknown names such as video fall through to ASSET.
                if (type.name().equalsIgnoreCase((name != null) ? name.trim() : "")) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Every caller of empty() gets this same object, so changes to its public fields are seen by
     * all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        // A null type is stored as ASSET. Artist, album and year are not set here and stay null
        // until assigned.
        this.type = (type != null) ? type : Type.ASSET;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one without the
     * other mixes up the fields.
     */
    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.uri = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        this.type = Type.valueOf(in.readString());
    }

    /** The one shared item with no title and no URI. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** Only a remote file can be downloaded into the cache. */
    public boolean isDownloadable() {
        return this.type == Type.REMOTE;
    }

    /** Remote files and live streams show their URL when shared. */
    public boolean showsUri() {
        return this.type != Type.ASSET;
    }

    /** A URI with surrounding blanks removed; an empty string for null. */
    public static String normalize(String uri) {
        return (uri != null) ? uri.trim() : "";
    }

    /** Both items exist and play the same URI, ignoring case. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // For example, " a.mp3" and "A.MP3" are the same track, while a null item is never the
        // same as anything.
        return (a != null) && (b != null) && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(this.title, item.title) && ObjectUtils.equal(this.uri, item.uri)
                && ObjectUtils.equal(this.artist, item.artist) && ObjectUtils.equal(this.album, item.album)
                && ObjectUtils.equal(this.year, item.year)
                && ObjectUtils.equal(this.description, item.description) && (this.type == item.type);
    }

    @Override
    public int hashCode() {
        // Built from the trimmed URI only, which equal items always share, so equal items hash
        // alike.
        return normalize(this.uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.uri);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.description);
        // The type is written by its name and comes back through Type.valueOf.
        out.writeString(this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
