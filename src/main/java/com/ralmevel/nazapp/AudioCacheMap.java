package com.ralmevel.nazapp;

/**
 * SKELETON: to be written.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String dataKey, String deletedPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteCallback deleteCallback;
	public StatusListener statusListener;

	public AudioCacheMap(int maxSizeInKB, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public boolean hasItem(String key) { return false; }
	public boolean hasFile(String key) { return false; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public CacheItem.Status getStatus(String key) { return CacheItem.Status.READY; }
	public void setStatus(String key, CacheItem.Status status) { }
	public void setDownloaded(String key, boolean downloaded) { }
	public void setSize(String key, int sizeInKB) { }
	public void setSizeAndStatus(String key, int sizeInKB, CacheItem.Status status) { }
	public String getFilePath(String key) { return ""; }
	public void setFilePath(String key, String path) { }
	public String getKeyForPath(String path) { return ""; }
	public String getDirectory() { return ""; }
	public String createFilePath(String key) { return ""; }
	public void merge(AudioCacheMap other) { }
}
