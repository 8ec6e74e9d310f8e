/*
 * Handles one ringtone request per intent on a worker thread. The requested kind picks the shared
 * folder, the media store flag and the sound's name for messages, and live streams are refused
 * before any work. The source is opened, a media store row is inserted with title, MIME type and
 * location, the audio is copied into the row's output stream, and the row's URI becomes the
 * default. A failure removes an inserted row and broadcasts ERROR, so RINGTONE_SET is sent only
 * after the default has been set.
 */
package com.privinor.hiphoprapmusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. The track's
 * audio (an asset of the playlist's folder, or a remote file) is added to the media store as that
 * kind of sound, copied into the shared folder of that kind and set with RingtoneManager. The
 * result is broadcast as RINGTONE_SET, or as ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.privinor.hiphoprapmusic.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.privinor.hiphoprapmusic.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.privinor.hiphoprapmusic.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.privinor.hiphoprapmusic.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.privinor.hiphoprapmusic.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.privinor.hiphoprapmusic.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Used only for assets, as the subfolder of the assets that holds the item's file.
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra, or any value other than notification or alarm, takes the ringtone
        // branch.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        int soundName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                soundName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                soundName = R.string.alarm_sound;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                soundName = R.string.ringtone;
                break;
        }
        if (item.type.isLive()) {
            // soundName fills the message's placeholder, e.g. the alarm sound's name for
            // TYPE_ALARM.
            broadcastError(getString(R.string.unable_to_set_live_stream, getString(soundName)));
            return;
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try {
            // Opened first, so that a missing track leaves nothing behind.
            InputStream in;
            // For example, folder "beats" and uri "a.mp3" open asset "beats/a.mp3", while a null
            // or empty folder opens "a.mp3" at the assets root.
            if (item.isAsset()) {
                in = getAssets().open(((folder != null) && (folder.length() > 0))
                        ? folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            // The file name for the row, e.g. "x/a.mp3" gives "a.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // A null or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
            // Guessed from the name's extension, e.g. "a.mp3" gives audio/mpeg; an unknown
            // extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(flag, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage belongs to the media store: it places the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the DATA column holds the full target path, so the folder is created
                // first. The mkdirs result is not checked, since it is also false for a folder
                // that already exists.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // Closes the source whether the insert and copy succeed or fail.
            try (InputStream source = in) {
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI means no row was added; throwing sends this case down the error path.
                if (uri == null) {
                    throw new IOException("The media store did not add " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies until the source reports its end.
                    for (int count; (count = source.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            // Sets the default sound of the chosen kind to the new row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // The media store refuses a row it cannot take with one of the two runtime exceptions.
            if (uri != null) {
                // Removes a row whose copy or default-setting failed, so no broken sound stays
                // listed.
                resolver.delete(uri, null, null);
            }
            broadcastError(e.toString());
            return;
        }
        Intent setIntent = new Intent(RINGTONE_SET);
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no extras; receivers learn only that the default was set.
        sendBroadcast(setIntent);
    }

    private void broadcastError(String message) {
        Intent errorIntent = new Intent(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(ERROR_MESSAGE, message);
        sendBroadcast(errorIntent);
    }
}
