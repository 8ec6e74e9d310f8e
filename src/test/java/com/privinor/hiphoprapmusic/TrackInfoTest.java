/*
 * Opens the track info dialog from a row's context menu for each kind of row in a saved five-row
 * playlist: a shipped asset, an asset that is not shipped, a remote file and two live streams. A
 * local server answers the stream status page, with a body that each test sets, and the metadata
 * retriever shadow is given tags for the asset and the remote file. setUp writes the playlist file
 * before building the activity, so its first load reads that file, and tearDown stops the server.
 * showInfo drops the dialog, selects the row's context item, settles and returns the newest
 * dialog, whose text fields are then read.
 */
package com.privinor.hiphoprapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog, opened from a row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String statusPage;          // the body of /7.html; null answers 404
    private String remoteUrl;
    private String streamUrl;
    private String otherStreamUrl;
    private ActivityController<Audio170238> controller;
    private Audio170238 activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Port 0 picks a free loopback port, which is read back to build the URLs.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            byte[] body = (this.statusPage != null) ? this.statusPage.getBytes("UTF-8") : new byte[0];
            // A length of -1 tells the server that no body follows, as used for the empty 404; a
            // positive length sends exactly that many bytes.
            exchange.sendResponseHeaders((this.statusPage != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        String base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.remoteUrl = base + "/song.mp3";
        this.streamUrl = base + "/stream";
        this.otherStreamUrl = base + "/other";

        // A saved playlist with a row of each kind, an asset that is not shipped and a 2nd stream.
        Playlist list = new Playlist.PlaylistExpander("Audio170238/playlist_643555_652434_170238", "Radio")
                .expand(new String[] { "track1.wav", "gone.wav", this.remoteUrl, this.streamUrl, this.otherStreamUrl },
                        new String[] { "Low Tone", "Gone", "Remote", "Station", "Other" },
                        new String[] { "A tone", "", "A file", "A stream", "" },
                        new String[] { "asset", "asset", "remote", "live", "live" }).build();
        // This is the file name the activity loads at start, so it must be written before the
        // activity is built.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio170238_playlist.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        this.controller = Robolectric.buildActivity(Audio170238.class).setup();
        this.activity = this.controller.get();
        Host.settle();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private Dialog showInfo(int row) {
        // Robolectric prepares a managed dialog only when it creates it (Android prepares it on
        // every show), so the result dialog is dropped for each lookup to show its new text.
        this.activity.removeDialog(2);
        // The item id is the row index, and the group is the same one the row context menu uses.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        this.activity.onContextItemSelected(item);
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so assertNull checks that the field is not shown.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetAndRemoteTracksShowTheirTags() throws Exception {
        // The retriever reads an asset as a stretch of the package file: it is known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        try (AssetFileDescriptor asset = this.activity.getAssets().openFd("track1.wav")) {
            // The asset is keyed by its start offset in the package file, matching the transform
            // set above, so these tags reach the retriever for track1.wav.
            describe(DataSource.toDataSource("package@" + asset.getStartOffset()), "Low", "Tone Maker", "Tones", "2024");
        }
        // The remote file is keyed by its URL string.
        describe(DataSource.toDataSource(this.remoteUrl), "Far", "Remote Band", "Away", "1999");

        Dialog dialog = showInfo(0);
        assertEquals("Low", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A tone", text(dialog, R.id.description_text));
        // An asset row has no stream status, so that field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));

        dialog = showInfo(2);
        assertEquals("Far", text(dialog, R.id.title_text));
        assertEquals("Remote Band", text(dialog, R.id.artist_text));
        assertEquals("Away", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    private static void describe(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void rotationDuringAnAssetLookupRestartsItBeforeTheListIsLoaded() {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        // The lookup is started but not settled before the activity is recreated.
        this.activity.onContextItemSelected(item);
        this.controller.recreate();
        // Android restores the spinner (dialog 3), which restarts the lookup, before the playlist
        // manager has loaded the saved list again. Robolectric restores no managed dialog itself.
        this.controller.get().showDialog(3);
        Host.settle();
        // After the restarted lookup finishes, the description shown comes from the saved list.
        assertEquals("A tone", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }

    @Test
    public void missingAssetShowsAnError() {
        // Row 1 names an asset that is not shipped, so a toast appears instead of the dialog.
        showInfo(1);
        assertEquals(this.activity.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsStationSongAndListeners() {
        // From this line the dialog shows 5 listeners, status online for 1, peak 9, maximum 100, 4
        // unique and 128 kbps; everything after the sixth comma, commas included, is the song, and
        // the HTML entity is decoded to an ampersand.
        this.statusPage = "<html><body>5,1,9,100,4,128,Artist - Song, Part 2 &amp; 3</body></html>";
        Dialog dialog = showInfo(3);
        String newline = System.getProperty("line.separator");
        // The title is the station name, a blank line, and then the current song.
        assertEquals("Station" + newline + newline + "Artist - Song, Part 2 & 3", text(dialog, R.id.title_text));
        assertEquals(String.join(newline, "Status: online", "Listeners: 5 (4 unique)",
                "Peak listeners: 9", "Maximum listeners: 100", "Bitrate: 128 kbps"),
                text(dialog, R.id.shoutcast_text));
        assertEquals("A stream", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusShowsTitleOnly() {
        // Not found for one stream, then a page that is not the status line for the other.
        this.statusPage = null;
        Dialog dialog = showInfo(3);
        // The stream whose status page failed, here with a 404, is the one recorded in
        // lastBadHtml, and only the row title is shown.
        assertEquals(this.streamUrl, this.activity.lastBadHtml);
        assertEquals("Station", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // A body with only four fields is not taken as a status line, so it is also recorded as
        // bad.
        this.statusPage = "<html><body>5,1,9,100</body></html>";
        dialog = showInfo(4);
        assertEquals(this.otherStreamUrl, this.activity.lastBadHtml);
        assertEquals("Other", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }
}
