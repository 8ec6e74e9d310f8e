/*
 * Loads the saved cache map in the background and reports the outcome by broadcast, so callers
 * learn the result without waiting on the read.
 */
package com.privinor.hiphoprapmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * Reads the cache map from the private file named in FILENAME and broadcasts LOADED with the map
 * in AUDIO_CACHE, CANCELLED (the service was stopped while reading) or ERROR (an unreadable
 * file). A file that does not exist yet loads as an empty map, so the service takes that name
 * and saves to it later.
 */
public class AudioCacheLoader
	extends IntentService
{
	/**
	 * Set from onDestroy, which runs on another thread than onHandleIntent, hence volatile; it is
	 * read once, after the read finishes.
	 */
	private volatile boolean cancelled;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra("com.privinor.hiphoprapmusic.extra.FILENAME");
		AudioCacheMap map = null;
		try (FileInputStream in = openFileInput(filename))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the file; the text is
			// decoded as UTF-8 only once the whole file is in memory.
			for (int count; (count = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, count);
			map = AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
		catch (FileNotFoundException e)
		{
			map = new AudioCacheMap();
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// a file that cannot be read or is not a cache map (an unknown state name): map stays null
		}
		// Cancellation wins over both other outcomes: a map read in full still reports CANCELLED
		// when the service was stopped meanwhile.
		String result = cancelled ? "CANCELLED" : map != null ? "LOADED" : "ERROR";
		Intent intent_ = new Intent("com.privinor.hiphoprapmusic.AudioCacheLoader.broadcast." + result);
		intent_.addCategory(Intent.CATEGORY_DEFAULT);
		intent_.putExtra("com.privinor.hiphoprapmusic.extra.FILENAME", filename);
		// Only a loaded map travels with the broadcast; CANCELLED and ERROR carry just the file
		// name.
		if (result.equals("LOADED"))
			intent_.putExtra("com.privinor.hiphoprapmusic.extra.AUDIO_CACHE", map);
		sendBroadcast(intent_);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
