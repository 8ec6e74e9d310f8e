/*
 * Defines the cache operations, keyed by track URI, shared by the in-memory map and the cache
 * service.
 */
package com.privinor.hiphoprapmusic;

/**
 * The download cache: one CacheItem per track URI, with the file it is stored in, whether that
 * file is complete, its state and its saved playback progress.
 */
public interface CacheStore
{
	CacheItem getItem (String uri);
	
	void setListener (CacheListener listener);
	
	void setProgress (String uri, int progress);
	
	void setStateWithProgress (String uri, int progress, CacheState state);
	
	/**
	 * In AudioCacheMap, a change of state is what reaches the listener given to setListener.
	 */
	void setState (String uri, CacheState state);
	
	void setFilePath (String uri, String path);
	
	/**
	 * The folder downloads are stored in. Not named getCacheDir: AudioCacheService implements this
	 * and inherits Context.getCacheDir(), which returns a File.
	 */
	String getCacheDirPath ();
	
	void setDownloaded (String uri, boolean downloaded);
	
	boolean hasItem (String uri);
	
	CacheState getState (String uri);
	
	String getFilePath (String uri);
	
	/** The file a download of the URI is written to until it is complete. */
	String getPartialPath (String uri);
	
	/** A path in the cache folder for the URI, the same each time for the same URI. */
	String generatePath (String uri);
	
	/**
	 * True only for a complete download, as recorded through setDownloaded.
	 */
	boolean isDownloaded (String uri);
}
