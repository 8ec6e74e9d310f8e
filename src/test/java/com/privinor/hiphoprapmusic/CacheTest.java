/*
 * Each test writes a playlist of five remote rows pointing at a local HttpServer, then opens
 * Audio170238 or drives AudioCacheService directly. It checks cache states, files on disk and the
 * broadcasts the service sends. Host stands in for Android's service handling, so each action is
 * followed by Host.settle(), which delivers started services and runs background work and loopers.
 * Context menu group 11 downloads and plays, 12 downloads, 13 cancels and 19 deletes, each acting
 * on the row given as the item id.
 */
package com.privinor.hiphoprapmusic;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The download cache, driven from the rows' context menu groups and AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String X = "com.privinor.hiphoprapmusic.extra.";
    private final byte[] song = new byte[50000];
    /**
     * Opens once the slow handler has flushed its first 1000 bytes, so the test knows the download
     * is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the rest of the slow song until the test, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private String[] uris;          // rows: a song, a slow song, 404, an HTML page, a closed port
    private Application app;
    private AudioCacheService cache;
    private Audio170238 activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        cache = Host.service(AudioCacheService.class);
        // A fixed seed gives the same 50000 bytes on every run; the stored file is compared
        // against them byte for byte.
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which is read back below to build the row URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", song);
        });
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send the body chunked, with no length given in
            // advance, so the client cannot tell how much is still to come.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(song, 0, 1000);
            out.flush();
            firstPartSent.countDown();
            try {
                // If the test never releases it, the rest is still sent once the 10 seconds are
                // up.
                release.await(10, SECONDS);
                out.write(song);
            } catch (InterruptedException | IOException e) {
                // the downloader has hung up
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        int closedPort;
        // The socket only reserves a free port and is closed at the end of the block, so a
        // connection to that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        uris = new String[] { base + "/song.mp3", base + "/slow.mp3", base + "/missing.mp3",
                base + "/page.html", "http://127.0.0.1:" + closedPort + "/gone.mp3" };
        String[] texts = { "Song", "Slow", "Missing", "Page", "Gone" };
        String[] types = new String[5];
        Arrays.fill(types, "remote");
        // Five remote rows in the order of uris, written as the playlist file that the activity
        // opened later shows as its rows.
        Playlist list = new Playlist.PlaylistExpander("Audio170238/playlist_643555_652434_170238", "Cache")
                .expand(uris, texts, texts, types).build();
        File file = new File(app.getFilesDir(), "Audio170238_playlist.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistFile(list).write(out);
        }
    }

    @After
    public void tearDown() {
        // Releasing the latch first frees a slow handler that is still waiting, before the server
        // is stopped at once.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void open() {
        activity = Robolectric.buildActivity(Audio170238.class).setup().get();
        Host.settle();
    }

    private void menu(int group, int row) {
        // The item's id is the row and its group is the action to take.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void start(String action, String fileName) {
        Intent intent = new Intent("com.privinor.hiphoprapmusic.AudioCache.action." + action, null,
                app, AudioCacheService.class);
        intent.putExtra(X + "FILENAME", fileName);
        app.startService(intent);
        Host.settle();
    }

    /** The last AudioCache broadcast of that kind. */
    private Intent sent(String kind) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Searches from the newest, so an earlier broadcast of the same kind is ignored; the
        // result is null when none was sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (("com.privinor.hiphoprapmusic.AudioCache.broadcast." + kind).equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheTrackOnce() throws Exception {
        open();
        List<CacheState> states = new ArrayList<>();
        // The listener records the new state after each change, capturing the whole sequence of
        // one download.
        cache.setListener((uri, oldState) -> states.add(cache.getState(uri)));
        menu(11, 0);
        Host.settle();
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        assertEquals("audio/*", accept);
        assertTrue(cache.isDownloaded(uris[0]));
        assertArrayEquals(song, Files.readAllBytes(new File(cache.getFilePath(uris[0])).toPath()));
        assertTrue(sent("DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(uris[0], Host.service(AudioService.class).getCurrentItem().uri);

        // Asking again for a track already on disk starts no download: the service reports
        // ALREADY_IN_CACHE and the row goes back to READY.
        menu(12, 0);
        Host.settle();
        assertEquals(uris[0], sent("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheState.READY, cache.getState(uris[0]));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        open();
        // No settle follows, so the downloader's start intent stays queued for the next lines to
        // take.
        menu(12, 1);
        // The download is handed over by hand so that the test can act while it runs.
        FileDownloader downloader = Host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(firstPartSent.await(10, SECONDS));
        // Runs what the downloader posted to the main thread, so the DOWNLOADING state has
        // arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, cache.getState(uris[1]));
        menu(13, 1);
        // The cancel reaches the same downloader instance with a new start id while the first
        // transfer still waits on the server.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the rest so the transfer is not left blocked; the asserts show none
        // of it stays on disk.
        release.countDown();
        Host.settle();
        assertEquals(CacheState.CANCELLED, cache.getState(uris[1]));
        assertFalse(cache.isDownloaded(uris[1]));
        assertFalse(new File(cache.getFilePath(uris[1])).exists());
        assertFalse(new File(cache.getPartialPath(uris[1])).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        open();
        menu(12, 0);
        Host.settle();
        File file = new File(cache.getFilePath(uris[0]));
        assertTrue(file.exists());
        // Deleting a stored track returns the row to READY and reports the deleted path as
        // TO_PATH.
        menu(19, 0);
        Host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uris[0]));
        assertEquals(CacheState.READY, cache.getState(uris[0]));
        assertEquals(file.getPath(), sent("DELETED").getStringExtra(X + "TO_PATH"));

        // The service goes away before the deletion reports back.
        menu(12, 0);
        Host.settle();
        menu(19, 0);
        // The delete is only queued when the service is destroyed; the file must still be gone
        // once the queue has run.
        cache.onDestroy();
        Host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void theMapIsSavedAndLoadedBackAfterTheRunningSave() throws Exception {
        String uri = uris[0];
        // The entry is built by hand: a stored file at the generated path, marked downloaded and
        // paused at progress 1234.
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        cache.setFilePath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        cache.setStateWithProgress(uri, 1234, CacheState.PAUSED);
        start("SAVE_CACHE", "Audio170238_cache.dat");
        // Another screen's file is loaded and changed; binding saves it and then loads this screen's.
        start("LOAD_CACHE", "other.dat");
        // This change belongs to other.dat's map, which is the one loaded now, and must not show
        // up in this screen's map.
        cache.setState(uris[1], CacheState.ERROR);
        // The asserts below check both halves: this screen's entry is back and uris[1] is not,
        // while other.dat on disk now holds the ERROR state.
        open();
        assertEquals("Audio170238_cache.dat", cache.loadedFileName);
        assertEquals(file.getPath(), cache.getFilePath(uri));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(1234, cache.getItem(uri).progress);
        assertEquals(CacheState.PAUSED, cache.getState(uri));
        assertFalse(cache.hasItem(uris[1]));
        String other = new String(Files.readAllBytes(new File(app.getFilesDir(), "other.dat").toPath()), "UTF-8");
        assertEquals(CacheState.ERROR, AudioCacheMap.fromJson(other).getState(uris[1]));
    }

    @Test
    public void aLoadArrivingDuringASaveWaitsForIt() throws Exception {
        // Save and load are requested back to back, with no settle in between.
        cache.setStateWithProgress(uris[0], 1234, CacheState.PAUSED);
        cache.save("Audio170238_cache.dat");
        cache.load("Audio170238_cache.dat");
        // Only the saver runs: the loader would read the file while it is being written.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // Start id 1 goes to the saver. The settle that follows lets the waiting load start and
        // run.
        Host.service(AudioCacheSaver.class).onStartCommand(saver, 0, 1);
        Host.settle();
        assertEquals("Audio170238_cache.dat", cache.loadedFileName);
        assertEquals(1234, cache.getItem(uris[0]).progress);
    }

    @Test
    public void failuresEndInError() throws Exception {
        open();
        // One expected part of the error message for each of rows 2 to 4: a missing page, a page
        // that is not audio, and a refused connection.
        String[] causes = { "HTTP 404", "text/html", "ConnectException" };
        for (int row = 2; row <= 4; row++) {
            menu(12, row);
            Host.settle();
            assertEquals(CacheState.ERROR, cache.getState(uris[row]));
            String message = sent("ERROR").getStringExtra(X + "FILE");
            // The message is passed as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(message, message.contains(causes[row - 2]));
            // A failed download leaves no file at the row's path.
            assertFalse(new File(cache.getFilePath(uris[row])).exists());
        }
        // A folder that is not empty cannot be deleted as a file.
        File folder = new File(cache.getCacheDirPath(), "folder");
        new File(folder, "inside").mkdirs();
        // The entry now points at that folder and claims to be downloaded, so the delete below
        // must fail.
        cache.setFilePath(uris[0], folder.getPath());
        cache.setDownloaded(uris[0], true);
        menu(19, 0);
        Host.settle();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                sent("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // A failed delete leaves the row marked as downloaded.
        assertTrue(cache.isDownloaded(uris[0]));
    }
}
