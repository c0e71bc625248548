/*
 * Declares the calls a client makes on the audio cache. Each call addresses one entry by its data
 * key: it requests, cancels or deletes a download, looks up an entry or its file, switches or
 * merges the cache file, or sets an entry's size, status or downloaded flag.
 */
package com.ralmevel.nazapp;

import android.app.PendingIntent;

/**
 * The calls of the audio cache service, for the clients that bind it.
 */
public interface AudioCacheApi {
	/**
	 * The player screen calls this with forceDownload and autoplay false and no action intent.
	 */
	boolean requestDownload(String dataKey, boolean forceDownload, boolean autoplay, PendingIntent actionIntent);
	boolean startDownload(String dataKey);
	void cancelDownload(String dataKey);
	boolean deleteCachedFile(String dataKey);
	CacheItem getCacheItem(String dataKey);
	boolean hasItem(String dataKey);
	boolean hasFile(String dataKey);
	String getFilePath(String dataKey);
	String getCacheDirectory();
	String getCacheKey(String toPath);
	void switchFile(String filename);
	void loadAndMerge(String filename);
	void setItemSize(String dataKey, int itemSizeInK);
	void setItemSizeAndStatus(String dataKey, int itemSizeInK, CacheItem.Status status);
	void setItemStatus(String dataKey, CacheItem.Status status);
	void setItemDownloaded(String dataKey, boolean downloaded);
}
