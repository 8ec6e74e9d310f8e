/*
 * Gives clients of the cache service a binder that holds the service itself.
 */
package com.privinor.hiphoprapmusic;

import android.app.Service;

/**
 * What AudioCacheService returns on bind; clients reach the service through serviceRef.
 */
public class CacheBinder<T extends Service>
	extends ServiceBinder<T>
{
	public CacheBinder (T service)
	{
		super(service);
	}
}
