/*
 * Starts SetRingtoneService with an audio item and a ringtone type, then takes the service's last
 * broadcast as its answer. The success test serves a shipped asset from a local web server so that
 * one type is set from a remote copy, then checks that each default sound URI points at media
 * whose bytes and type flag match. The error test covers a live stream and a missing asset,
 * checking the message sent back and that no default was set. Host.install runs before each test
 * and Host settles after each start.
 */
package com.privinor.hiphoprapmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
    }

    /** Starts the service as setTrackAs does; returns its answer. */
    private Intent setAs(AudioItem item, int type) {
        // The null folder is cast to String so that putExtra picks its String overload.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        Host.settle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken as the reply; if the service broadcast nothing, get(-1)
        // throws.
        return sent.get(sent.size() - 1);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The notification sound is the same track downloaded from a web server. */
    @Test
    public void makesAShippedTrackTheDefaultSoundOfEachType() throws Exception {
        // The second shipped track is used for every type, so each check compares against the same
        // asset bytes.
        String file = app.getResources().getStringArray(R.array.Audio170238_track_files)[1];
        byte[] audio = read(app.getAssets().open(file));
        // Port 0 lets the system choose a free loopback port, which is read back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the asset bytes with a 200 status, so the URL only needs to end in the
        // file name.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/" + file;
        AudioItem asset = new AudioItem("Track", file, "", AudioItem.Type.ASSET);
        // Ringtone and alarm are set from the packaged asset, and the notification from the same
        // bytes over HTTP.
        AudioItem[] items = { asset, new AudioItem("Track", url, "", AudioItem.Type.REMOTE), asset };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };
        String[] kinds = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        // For each type, the answer must be RINGTONE_SET, the default URI must open to exactly the
        // asset bytes, and that media row must have its matching flag column set to 1.
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, setAs(items[i], types[i]).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(audio, read(app.getContentResolver().openInputStream(uri)));
            try (Cursor row = app.getContentResolver().query(uri, new String[] { kinds[i] }, null, null, null)) {
                row.moveToFirst();
                assertEquals(1, row.getInt(0));
            }
        }
        server.stop(0);
    }

    @Test
    public void aLiveStreamOrAMissingAssetIsAnError() {
        // A live stream cannot be set, and the message is formatted with the localized name of the
        // alarm sound.
        Intent answer = setAs(new AudioItem("Radio", "http://localhost/live", "", AudioItem.Type.LIVE),
                RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // A missing asset fails with a message that names the file, and the default alarm URI
        // remains null, so nothing was set.
        answer = setAs(new AudioItem("Gone", "missing.wav", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertTrue(answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
