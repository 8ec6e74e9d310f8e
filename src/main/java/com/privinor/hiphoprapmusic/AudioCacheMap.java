/*
 * Keeps the cache map in memory and converts it to JSON for the saver and loader services, and to
 * a Parcel for intents. Every write goes through itemFor, which creates missing items, while the
 * read methods answer unknown URIs with defaults and add nothing. State changes go to a single
 * listener, which is called while the map's lock is held.
 */
package com.privinor.hiphoprapmusic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: track URI to CacheItem. Setting anything on a URI the map does not hold adds an
 * item for it. The listener hears every state change with the old state. The methods are
 * synchronized because CacheSyncTask works on the map from a background thread.
 */
public class AudioCacheMap
	implements CacheStore, Parcelable
{
	/** One shared instance; AudioCacheService never works on it but makes a map of its own. */
	static final AudioCacheMap cache = new AudioCacheMap();
	
	/**
	 * Keyed by the URI exactly as given; no trimming or case folding happens here.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * At most one listener; a second setListener replaces the first.
	 */
	private CacheListener listener;
	
	/** The item for the URI, added when the map does not hold it yet. */
	private CacheItem itemFor (String uri)
	{
		// Callers hold the map's lock, as every synchronized method does, or work on a map no
		// other thread can see yet, as fromJson and CREATOR do.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = CacheItem.generator();
			items.put(uri, item);
		}
		return item;
	}
	
	/** An unknown URI gets a new empty item, which is not added. */
	@Override
	public synchronized CacheItem getItem (String uri)
	{
		CacheItem item = items.get(uri);
		// Changes made to a returned fresh item are lost, since the item is not stored.
		return item != null ? item : CacheItem.generator();
	}
	
	@Override
	public synchronized void setListener (CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public synchronized void setProgress (String uri, int progress)
	{
		itemFor(uri).progress = progress;
	}
	
	@Override
	public synchronized void setStateWithProgress (String uri, int progress, CacheState state)
	{
		// Progress is stored before setState, so the listener already sees the new progress;
		// setState re-enters the lock this thread already holds.
		itemFor(uri).progress = progress;
		setState(uri, state);
	}
	
	@Override
	public synchronized void setState (String uri, CacheState state)
	{
		CacheItem item = itemFor(uri);
		CacheState oldState = item.state;
		item.state = state;
		// Setting the same state again is silent, and the listener gets the state from before the
		// change, not the new one.
		if (oldState != state && listener != null)
			listener.onStateChanged(uri, oldState);
	}
	
	@Override
	public synchronized void setFilePath (String uri, String path)
	{
		// Stored as empty rather than null, matching what getFilePath returns for an unknown URI.
		itemFor(uri).filePath = path != null ? path : "";
	}
	
	/** The app's cache folder on external storage, where Android keeps getExternalCacheDir(). */
	@Override
	public String getCacheDirPath()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.privinor.hiphoprapmusic/cache").getPath();
	}
	
	@Override
	public synchronized void setDownloaded (String uri, boolean downloaded)
	{
		itemFor(uri).downloaded = downloaded;
	}
	
	@Override
	public synchronized boolean hasItem (String uri)
	{
		return items.containsKey(uri);
	}
	
	@Override
	public synchronized CacheState getState (String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}
	
	@Override
	public synchronized String getFilePath (String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}
	
	/** The file FileDownloader writes the item's download to before it renames it. */
	@Override
	public String getPartialPath (String uri)
	{
		return FileDownloader.partialPath(getFilePath(uri));
	}
	
	/**
	 * A name made from the whole URI (a name-based UUID), so it is the same for the same URI and
	 * safe on any file system, keeping the extension of the URI's file when it has a plain one.
	 */
	@Override
	public String generatePath (String uri)
	{
		String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		String last = android.net.Uri.parse(uri).getLastPathSegment();
		int dot = last != null ? last.lastIndexOf('.') : -1;
		// A URI whose last segment is song.mp3 gives the UUID plus .mp3. A segment such as
		// notes.backup123, or one with no dot, gives the bare UUID, since a kept extension must be
		// one to five letters or digits.
		if (dot >= 0 && last.substring(dot).matches("\\.[A-Za-z0-9]{1,5}"))
			name += last.substring(dot);
		return new File(getCacheDirPath(), name).getPath();
	}
	
	@Override
	public synchronized boolean isDownloaded (String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}
	
	/** The items as a JSON object keyed by URI, the form AudioCacheSaver writes to its file. */
	synchronized String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			// The field names path, progress, state and downloaded must match those fromJson
			// reads.
			json.put(entry.getKey(), new JSONObject()
				.put("path", item.filePath)
				.put("progress", item.progress)
				.put("state", item.state.name())
				.put("downloaded", item.downloaded));
		}
		return json.toString();
	}
	
	static AudioCacheMap fromJson (String text) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap();
		// Text that is not an object of such entries throws JSONException, and valueOf throws
		// IllegalArgumentException for an unknown state name; AudioCacheLoader catches both.
		JSONObject json = new JSONObject(text);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); )
		{
			String uri = uris.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.itemFor(uri);
			item.filePath = entry.getString("path");
			item.progress = entry.getInt("progress");
			item.state = CacheState.valueOf(entry.getString("state"));
			item.downloaded = entry.getBoolean("downloaded");
		}
		return map;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/** The items only: a map read back from a parcel has no listener. */
	@Override
	public synchronized void writeToParcel (Parcel out, int flags)
	{
		// The count comes first so CREATOR knows how many entries follow, and each entry's fields
		// follow in a fixed order that CREATOR reads back the same way.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
			// A boolean is written as 1 or 0, and any non-zero value reads back as true.
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}
	
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel (Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; --count)
			{
				CacheItem item = map.itemFor(in.readString());
				item.filePath = in.readString();
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray (int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
