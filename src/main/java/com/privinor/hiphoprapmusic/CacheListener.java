/*
 * Receives cache state changes, with the old state passed along.
 */
package com.privinor.hiphoprapmusic;

/**
 * Told of every state change of a cached track. The new state can be read from the cache.
 */
public interface CacheListener
{
	void onStateChanged (String uri, CacheState oldState);
}
