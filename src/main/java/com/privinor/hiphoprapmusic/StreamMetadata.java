/*
 * Immutable result of ShoutcastInfoTask.parse: six numbers and a title, set once by the
 * package-private constructor. The constructor takes them in the page's field order, which differs
 * from the order the fields are declared in. empty() always returns the same all-zero instance
 * with an empty title, for callers that need a non-null value.
 */
package com.privinor.hiphoprapmusic;

/**
 * What a SHOUTCAST server reports about its live stream on its status page: whether a source is
 * on the air (a non-zero status), the listener counts, the bitrate in kbit/s and the song playing.
 */
public class StreamMetadata {
    /**
     * A zero status marks it as off the air, with no listeners and no song.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String currentSong;

    /** The values in the order of the status page. */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The song on the air, or "" when the server names none. */
    public String getCurrentSong() {
        return this.currentSong;
    }

    /** The one shared instance that stands for "nothing known about this stream". */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
