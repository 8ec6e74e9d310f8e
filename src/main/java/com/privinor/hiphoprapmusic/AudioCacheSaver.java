/*
 * Saves the cache map it receives in an intent as JSON in a private file, then broadcasts how the
 * write ended along with the file name.
 */
package com.privinor.hiphoprapmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * Writes the cache map in AUDIO_CACHE to the private file named in FILENAME, as JSON, and
 * broadcasts SAVED, CANCELLED (the service was stopped before the file was written) or ERROR.
 */
public class AudioCacheSaver
	extends IntentService
{
	private volatile boolean cancelled;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.privinor.hiphoprapmusic.extra.AUDIO_CACHE");
		String result = "ERROR";
		try
		{
			// Serialising comes first, so a JSONException leaves the file untouched.
			byte[] bytes = map.toJson().getBytes(StandardCharsets.UTF_8);
			// Cancellation is checked only once, before the file is opened; a stop that arrives
			// during the write still reports SAVED.
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				// MODE_PRIVATE replaces any earlier contents of the file.
				try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
				{
					out.write(bytes);
				}
				result = "SAVED";
			}
		}
		catch (IOException | JSONException e)
		{
			// a file that cannot be written: result stays ERROR
		}
		Intent intent_ = new Intent("com.privinor.hiphoprapmusic.AudioCacheSaver.broadcast." + result);
		intent_.addCategory(Intent.CATEGORY_DEFAULT);
		intent_.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
		sendBroadcast(intent_);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
