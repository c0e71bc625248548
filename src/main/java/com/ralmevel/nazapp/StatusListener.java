/*
 * Callback that receives a cache item's key together with its new status.
 */
package com.ralmevel.nazapp;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
	void onStatusChanged(String dataKey, CacheItem.Status status);
}
