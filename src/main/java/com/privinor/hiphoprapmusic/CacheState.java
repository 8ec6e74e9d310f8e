/*
 * Lists every state a cached track can be in, covering both its download and its playback; NONE is
 * the default.
 */
package com.privinor.hiphoprapmusic;

/**
 * The state of one track in the download cache: its download (QUEUED, DOWNLOADING, DOWNLOADED,
 * CANCELLED, ERROR) and its playback (PLAYING, STREAMING, PAUSED, STOPPED). NONE is a track the
 * cache does not know, READY one that is known and idle.
 */
public enum CacheState
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
