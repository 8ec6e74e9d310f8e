/*
 * Static checks made before a track is cached: whether external storage is mounted and writable,
 * and whether queued tracks download on their own, which this code never allows.
 */
package com.privinor.hiphoprapmusic;

import android.os.Environment;

/**
 * Where and when tracks are downloaded into the cache.
 */
public final class DownloadSettings
{
	private DownloadSettings()
	{
	}
	
	/** Downloads need mounted, writable external storage. */
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Whether tracks left QUEUED are downloaded without being asked. This app has no setting that
	 * turns it on: a track is downloaded only from its context menu.
	 */
	public static boolean isAutoCache()
	{
		return false;
	}
}
