/*
 * The record kept for each cached track; a new item starts with an empty path, state NONE and zero
 * progress.
 */
package com.privinor.hiphoprapmusic;

/**
 * One track in the cache. AudioCacheMap holds the items and writes them to parcels and files.
 */
public class CacheItem
{
	/** True once the file at filePath is a complete download. */
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/**
	 * Never null when set through AudioCacheMap.setFilePath, which stores null as an empty string.
	 */
	public String filePath = "";
	/** Saved playback position in milliseconds. */
	public int progress;
	
	/** A new item for a track the cache does not know yet: no file, state NONE. */
	public static CacheItem generator()
	{
		return new CacheItem();
	}
}
