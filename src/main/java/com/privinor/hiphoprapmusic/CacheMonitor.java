package com.privinor.hiphoprapmusic;

// Audio170238 only declares a field of this type and clears it when the cache service goes away.
class CacheMonitor
{
}
