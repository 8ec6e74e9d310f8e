/*
 * Holds one screen's tracks, the current track and the play order, and steps through them under
 * the shuffle and repeat modes. PlaylistExpander builds a list from resource arrays, and
 * PlaylistFile writes a list as JSON and reads it back. Both hand a list over through the private
 * copy, which makes fresh item and shuffle lists and drops a current index the items cannot hold.
 * advance and previous walk the order from order(), whose entries are item indexes, so
 * currentIndex holds an item index and not a position in that order. The file and the expander
 * poll a volatile state so that another thread can cancel them mid-loop.
 */
package com.privinor.hiphoprapmusic;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one player screen with the order they play in. The key names the list: lists
 * built from the same resources share it, whatever their contents.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * A single value, which the file stores and restores by name.
     */
    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a Next from the user; TRACK_END is a track that has finished playing. */
    public enum AdvanceSource { MANUAL, TRACK_END }

    public String id;
    public String key;
    public String title;
    public String ownerClass;
    /** The asset folder the track files are in; null or "" for the assets root. */
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in shuffled play order. It is null until shuffle runs, and order() replaces it
     * once its size differs from the item count.
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Taken from the expander and saved in the file; null when the file holds no value.
     */
    public PlaylistExpander.ExpandState expandState;
    /**
     * PlaylistAdapter reads this to mark the current row. Neither copy nor the file carries it, so
     * a copied or loaded list starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; it is set by setCurrentIndex, advance, previous, copy and load.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /** The list a playlist file has read. */
    public Playlist(PlaylistFile file, Context context) {
        // The context is not used; the new list takes a copy of what the file read.
        copy(file.playlist, this);
    }

    /**
     * Items and shuffle order become new lists, so adding or removing rows in one list does not
     * reach the other, though both hold the same AudioItem objects. playbackState is not copied. A
     * current index the items cannot hold becomes -1: index 5 of a 3-item list, for example.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.key = from.key;
        to.title = from.title;
        to.ownerClass = from.ownerClass;
        to.folder = from.folder;
        to.description = from.description;
        to.author = from.author;
        to.genre = from.genre;
        to.artwork = from.artwork;
        to.items = new ArrayList<>(from.items);
        to.shuffleOrder = (from.shuffleOrder != null) ? new ArrayList<>(from.shuffleOrder) : null;
        to.shuffleMode = from.shuffleMode;
        to.loadMode = from.loadMode;
        to.repeatMode = from.repeatMode;
        to.expandState = from.expandState;
        to.currentIndex = from.isValidIndex(from.currentIndex) ? from.currentIndex : -1;
    }

    /**
     * True when the app's private files directory can hold the playlist file, so the list goes
     * through the playlist manager.
     */
    public static boolean isSaved(Context context) {
        File dir = context.getFilesDir();
        // Creates the directory when it is missing; false when there is no directory, it cannot be
        // made, or it is not writable.
        return (dir != null) && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Nothing has to be prepared before a list is handed over. */
    public static void prepare() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        // With 3 items, indexes 0 to 2 are valid, and -1 and 3 are not.
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(7) on a 3-item list leaves -1.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps the "no current track" value from ever marking a row.
        return (index != -1) && (index == this.currentIndex);
    }

    public AudioItem currentItem() {
        return getItem(this.currentIndex);
    }

    /** Same list: the same key. */
    public boolean matches(Playlist other) {
        // Contents and titles are ignored, and two lists whose keys are both null also match.
        return (other != null) && ObjectUtils.equal(this.key, other.key);
    }

    /** A new random order of all rows. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Each call gives a new random order; an empty list gives an empty order.
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /** The play order: the shuffle order while shuffling (a new one when it no longer fits). */
    private ArrayList<Integer> order() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // A list that grew or shrank since its last shuffle gets a fresh order; a 4-entry
            // order for a 5-item list, for example, is replaced.
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != size())) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        // Sequential play uses the order 0 to size-1, built fresh on each call.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns it. A finished track is played again
     * under ONE_TRACK. After the last track the list wraps unless repeat is OFF; then -1 is
     * returned and the current track stays.
     */
    public int advance(AdvanceSource source) {
        if (size() == 0) {
            return -1;
        }
        // Only a finished track repeats under ONE_TRACK; a manual Next moves on as usual.
        if ((source == AdvanceSource.TRACK_END) && (this.repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        ArrayList<Integer> order = order();
        // With no current track, indexOf gives -1, so position is 0 and play starts at the first
        // entry of the order. Take order [2,0,1]: from track 0, position 2 gives track 1; from
        // track 1, position 3 is past the end, so play wraps to track 2 unless repeat is OFF.
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size()) {
            if (this.repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns it. Before the first track the list
     * wraps to the last unless repeat is OFF; then the first stays.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        ArrayList<Integer> order = order();
        // With order [2,0,1] and current track 2, position is -1, so play wraps to track 1, or
        // stays on 2 when repeat is OFF. With no current track, position is -2, which takes the
        // same branch.
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0) {
            position = (this.repeatMode == RepeatMode.OFF) ? 0 : order.size() - 1;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /** The playlist file: the whole list as JSON with the time it was written. */
    public static class PlaylistFile {
        public enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so that another thread can set CANCELLED while write or load runs.
         */
        public volatile FileState state;
        public long timestamp;
        /**
         * The list this file writes or fills; the constructors copy into it and never keep the
         * caller's list.
         */
        final Playlist playlist = new Playlist();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            copy(playlist, this.playlist);
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist list = this.playlist;
            try {
                JSONObject json = new JSONObject();
                // Each write records its own time, and this value is what the file stores.
                this.timestamp = System.currentTimeMillis();
                json.put("timestamp", this.timestamp);
                json.put("id", list.id).put("key", list.key).put("title", list.title)
                        .put("ownerClass", list.ownerClass).put("folder", list.folder)
                        .put("description", list.description).put("author", list.author)
                        .put("genre", list.genre).put("artwork", list.artwork)
                        .put("shuffleMode", list.shuffleMode).put("loadMode", list.loadMode)
                        .put("repeatMode", list.repeatMode).put("expandState", list.expandState)
                        .put("currentIndex", list.currentIndex);
                if (list.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(list.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : list.items) {
                    // Checked before each item. The bytes go out only after the whole JSON is
                    // built, so a cancel leaves the stream untouched.
                    if (isCancelled()) {
                        throw new IOException("cancelled");
                    }
                    // type is stored by enum name, so load can read it back with valueOf;
                    // playbackState is not written.
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", items);
                // Raw UTF-8 with no length prefix, which matches load reading the file to its end.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON faults reach the caller as IOException, the same as a failed write.
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file from the app's private files. A missing file throws
         * FileNotFoundException; a file that is not a playlist throws IOException.
         */
        public void load(Context context, String name) throws IOException {
            this.state = FileState.READING;
            // The name is resolved inside getFilesDir, the directory that isSaved checks.
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist list = this.playlist;
                list.id = string(json, "id");
                list.key = string(json, "key");
                list.title = string(json, "title");
                list.ownerClass = string(json, "ownerClass");
                list.folder = string(json, "folder");
                list.description = string(json, "description");
                list.author = string(json, "author");
                list.genre = string(json, "genre");
                list.artwork = string(json, "artwork");
                // A mode must name an enum constant. A missing or unknown value throws and is
                // caught below, which marks the file FAILED.
                list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                list.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                String expandState = string(json, "expandState");
                list.expandState = (expandState != null) ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
                JSONArray order = json.optJSONArray("shuffleOrder");
                // A file without a shuffle order leaves the list's current shuffle order
                // unchanged.
                if (order != null) {
                    list.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        list.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                // A cancel stops reading items but keeps the ones already read; state then stays
                // CANCELLED instead of DONE.
                for (int i = 0; (i < items.length()) && !isCancelled(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(entry, "title"), string(entry, "uri"),
                            string(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    // Items are appended to whatever the list already holds.
                    list.items.add(item);
                }
                // Stored as read, without the range check of setCurrentIndex; copy applies that
                // check when the list is handed over.
                list.currentIndex = json.getInt("currentIndex");
                this.timestamp = json.getLong("timestamp");
                if (!isCancelled()) {
                    this.state = FileState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Only JSON and enum faults mark FAILED; an IOException from opening or reading
                // the file passes out with state still READING.
                this.state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String name) {
            // isNull is true both for a missing key and for an explicit JSON null, and either
            // gives null, so a null field comes back null after a write and a load.
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /** Builds a list from the four resource arrays: files, titles, descriptions and types. */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, RESOURCES, DONE, CANCELLED }

        /**
         * Progress of this expander; volatile so that a cancel from another thread is seen inside
         * the loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String key;
        /**
         * Copied to the built list's expandState; it is separate from state, which tracks this
         * expander's own progress.
         */
        public ExpandState expandState = ExpandState.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String description;
        public String author;
        public String genre;
        public String artwork;
        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private ArrayList<AudioItem> items;

        /** A list for the given screen, titled as it is. */
        public PlaylistExpander(Context context) {
            // Any context that is not an Activity leaves the title null.
            if (context instanceof Activity) {
                CharSequence label = ((Activity) context).getTitle();
                this.title = (label != null) ? label.toString() : null;
            }
        }

        /** Expands the list that was given this id (its key) and title. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** One track a file; a missing title, description or type is empty or an asset. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setResources(files, titles, descriptions, types);
            // A cancel during the loop returns at once and leaves items as they were, so the
            // partial list is dropped.
            this.state = ExpandState.RUNNING;
            ArrayList<AudioItem> list = new ArrayList<>();
            for (int i = 0; (files != null) && (i < files.length); i++) {
                if (isCancelled()) {
                    return this;
                }
                // With three files and two titles, for example, the third track gets the filler
                // value from entry.
                list.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.Type.parse(entry(types, i))));
            }
            this.items = list;
            this.state = ExpandState.DONE;
            return this;
        }

        private static String entry(String[] array, int index) {
            // Missing or short arrays give "" instead of throwing, e.g. entry(titles, 2) with only
            // two titles.
            return ((array != null) && (index < array.length)) ? array[index] : "";
        }

        public Playlist build() {
            // Expands here only when setResources was called without expand; after expand has run,
            // its items are reused as they are.
            if ((this.items == null) && (this.files != null)) {
                expand(this.files, this.titles, this.descriptions, this.types);
            }
            Playlist list = new Playlist();
            list.id = this.key;
            list.key = this.key;
            list.title = this.title;
            list.ownerClass = this.className;
            list.description = this.description;
            list.author = this.author;
            list.genre = this.genre;
            list.artwork = this.artwork;
            list.expandState = this.expandState;
            list.loadMode = this.loadMode;
            list.shuffleMode = this.shuffleMode;
            list.repeatMode = this.repeatMode;
            if (this.items != null) {
                // Each build gets its own item list, so built playlists never share one.
                list.items = new ArrayList<>(this.items);
            }
            if (list.shuffleMode == ShuffleMode.SHUFFLE) {
                // In shuffle mode each built list gets a fresh random order.
                list.shuffle();
            }
            return list;
        }

        public void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }
    }
}
