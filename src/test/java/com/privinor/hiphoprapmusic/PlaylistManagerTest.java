/*
 * Drives the player activity and the playlist manager service under Robolectric, checking what
 * each path does to the saved playlist file and which status each broadcast carries. Helpers start
 * the activity, write a playlist file with a shifted timestamp, start the service with an action
 * and a file name, and read back the status of the last matching broadcast. Every test acts,
 * settles with Host, then asserts, so the order of these three steps matters. Host.install runs
 * before each test and before the application is fetched. The last two tests use Playlist alone: a
 * write-then-load round trip and the index moves of advance and previous.
 */
package com.privinor.hiphoprapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The playlist file: load, expand, save and cancel, as the player screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The name the service is started with and the file that is checked, deleted or overwritten
     * under the app's files directory.
     */
    private static final String FILE = "Audio170238_playlist.json";
    /**
     * Passed to every PlaylistExpander; a playlist loaded back must carry this same key.
     */
    private static final String KEY = "Audio170238/playlist_643555_652434_170238";
    /**
     * Service actions are this prefix plus "action." plus a name, and broadcasts are this prefix
     * plus "broadcast." plus a name, so LOAD is sent as the prefix followed by "action.LOAD".
     */
    private static final String ACTION = "com.privinor.hiphoprapmusic.Audio170238.PlaylistManager.";
    /**
     * Prefix of the FILENAME extra sent to the service and of the STATUS extra read from its
     * broadcasts.
     */
    private static final String EXTRA = "com.privinor.hiphoprapmusic.PlaylistManager.extra.";
    private Application app;

    @Before
    public void install() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityController<Audio170238> start() {
        // setup() takes the activity through create, start and resume; settling afterwards lets
        // the first load or expand finish before any rows are read.
        ActivityController<Audio170238> controller = Robolectric.buildActivity(Audio170238.class).setup();
        Host.settle();
        return controller;
    }

    private static String row(ActivityController<Audio170238> controller, int index) {
        // Rows are read by child index, so only rows laid out on screen can be checked.
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        return ((TextView) rows.getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    private PlaylistStatus status() {
        return Audio170238_PlaylistManager.readStatus(app);
    }

    /** The status carried by the last broadcast of this action. */
    private String lastStatus(String action) {
        // Each later match overwrites the earlier one, so the last broadcast wins; the result is
        // null when nothing matched or the matching intent has no STATUS extra.
        String status = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + "broadcast." + action).equals(intent.getAction())) {
                status = intent.getStringExtra(EXTRA + "STATUS");
            }
        }
        return status;
    }

    private void writeFile(String firstTitle, long age) throws Exception {
        // Builds a one-row playlist whose first title is chosen by the caller, so the test can
        // tell whether a start loaded this file or rebuilt the list.
        Playlist list = new Playlist.PlaylistExpander(KEY, "Saved").expand(new String[] {"track1.wav"},
                new String[] {firstTitle}, new String[] {"saved"}, new String[] {"asset"}).build();
        // Mode 0 is private mode, which replaces any file left by an earlier write.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        File file = new File(app.getFilesDir(), FILE);
        // The file is read back as JSON so that its timestamp can be moved into the past:
        // subtracting an age of 60000 makes the file look as if it was written one minute ago.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void startManager(String action, String fileName) {
        Intent intent = new Intent(ACTION + "action." + action, null, app, Audio170238_PlaylistManager.class);
        app.startService(intent.putExtra(EXTRA + "FILENAME", fileName));
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheFile() {
        ActivityController<Audio170238> controller = start();
        // With no saved file the first start broadcasts NOT_FOUND, then fills the rows from the
        // resource arrays and saves them.
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals("Low Tone", row(controller, 0));
        assertEquals("High Tone", row(controller, 2));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        // One minute old counts as fresh, so the saved title is shown.
        writeFile("Saved Tone", 60000L);
        assertEquals("Saved Tone", row(start(), 0));
        // Twenty-five hours old counts as stale: the rows come from the arrays again, and STALE is
        // broadcast.
        writeFile("Saved Tone", 25 * 3600000L);
        assertEquals("Low Tone", row(start(), 0));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void refreshExpandsWithTheSpinnerShownAndStopSaves() {
        ActivityController<Audio170238> controller = start();
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // While the refresh is still pending, the refresh item shows an action view (the spinner);
        // after settling it is cleared.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        Host.settle();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, status());

        // Deleting the file first means its presence after stop can only come from the save done
        // on stop.
        assertTrue(new File(app.getFilesDir(), FILE).delete());
        controller.pause().stop();
        Host.settle();
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        writeFile("Saved Tone", 0L);
        // CANCEL is sent before settling, so the load has not finished yet, and the error
        // broadcast reports CANCELLED_LOADING.
        startManager("LOAD", FILE);
        startManager("CANCEL", null);
        Host.settle();
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));

        // An empty current playlist gives EXPAND a list to work on; cancelling it the same way
        // yields CANCELLED_EXPANDING.
        Audio170238_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(KEY, "Saved").build());
        startManager("EXPAND", FILE);
        startManager("CANCEL", null);
        Host.settle();
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void loadAndSaveErrorsAreBroadcastWithTheirStatus() throws Exception {
        // A null file name ends in ERROR_LOADING on the ERROR broadcast, while an unparsable file
        // ends in the same status on PLAYLIST_NOT_LOADED.
        startManager("LOAD", null);
        Host.settle();
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));

        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        startManager("LOAD", FILE);
        Host.settle();
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // With no current playlist, SAVE has nothing to write, and ERROR_SAVING is broadcast.
        Audio170238_PlaylistManager.setCurrentPlaylist(null);
        startManager("SAVE", FILE);
        Host.settle();
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
    }

    @Test
    public void aWrittenFileLoadsBackEqual() throws Exception {
        // Two rows of different kinds, an asset and a live stream, so that per-row types survive
        // the round trip.
        Playlist list = new Playlist.PlaylistExpander(KEY, "Saved").expand(new String[] {"a.wav", "http://h/b.mp3"},
                new String[] {"A", "B"}, new String[] {"first", "second"}, new String[] {"asset", "live"}).build();
        // An artist, a folder, a repeat mode, a shuffle order and a current index are all set away
        // from their defaults, so the comparisons below check each field the file holds.
        list.items.get(1).artist = "Artist";
        list.folder = "audio";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffle();
        list.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // A Playlist is built from the loaded file plus a context, as the service builds one.
        Playlist loaded = new Playlist(file, app);
        assertEquals(list.items, loaded.items);
        assertEquals(list.shuffleOrder, loaded.shuffleOrder);
        assertEquals(KEY, loaded.key);
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.matches(list));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // Null titles, descriptions and types are accepted, and only the file names fill the rows.
        Playlist list = new Playlist.PlaylistExpander(KEY, "t").expand(new String[] {"a", "b"},
                null, null, null).build();
        list.setCurrentIndex(1);
        // With repeat OFF, reaching the end of the last track returns -1 and leaves the index at
        // 1.
        assertEquals(-1, list.advance(Playlist.AdvanceSource.TRACK_END));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same index at track end, but a MANUAL advance still moves on,
        // wrapping from 1 to 0, and previous wraps from 0 back to 1.
        assertEquals(1, list.advance(Playlist.AdvanceSource.TRACK_END));
        assertEquals(0, list.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(1, list.previous());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        // With OFF, previous at index 0 stays at 0 instead of wrapping.
        assertEquals(0, list.previous());
        // For a two-row list, 2 is one past the last valid index.
        assertFalse(list.isValidIndex(2));
    }
}
