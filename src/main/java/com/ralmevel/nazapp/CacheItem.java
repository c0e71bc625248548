/*
 * Holds one cache entry; a new item starts with an empty path, READY status, not downloaded and 0
 * KB.
 */
package com.ralmevel.nazapp;

/**
 * One entry of the audio cache: where its file is, its status, whether it is downloaded and its
 * size in KB.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String filePath = "";
	public Status status = Status.READY;
	public boolean downloaded;
	public int sizeInKB;

	/** A fresh item with no file. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
