/*
 * Keeps the audio cache index: entries keyed by data key in least-recently-used order, with a cap
 * on the total size of downloaded files. Get-based reads and every setter move an entry to the
 * most-recent end. Setters that mark a file downloaded or change a size then call fit, which
 * deletes the oldest other downloaded files until the total is within the cap. Every method that
 * touches the entries is synchronized on the map, and write followed by read keeps the order.
 */
package com.ralmevel.nazapp;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: cache items keyed by download URL, kept within a maximum size of
 * downloaded files, and written to and read from a cache file as JSON.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String dataKey, String deletedPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told of every file fit tries to delete, with the outcome; may be null.
	 */
	public DeleteCallback deleteCallback;
	/**
	 * Told only when a status actually changes, including the READY set by fit; may be null.
	 */
	public StatusListener statusListener;

	private final int maxSizeInKB;
	// in access order: the least recently used item comes first
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSizeInKB, DeleteCallback deleteCallback) {
		this.maxSizeInKB = maxSizeInKB;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Unlike the get-based reads below, containsKey leaves the access order alone.
	 */
	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded && item.filePath.length() > 0;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields a new item that is not stored, so changing it has no effect on the
		// cache.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		changeStatus(key, item(key), status);
	}

	/** Marks an item downloaded or not; a downloaded item with no size yet takes its file's size. */
	public synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = item(key);
		item.downloaded = downloaded;
		if (downloaded) {
			if (item.sizeInKB == 0) {
				// A file of 1,536,000 bytes gives 1500 KB. A file under 1024 bytes, or a missing
				// file, gives 0, so it is measured again the next time it is marked downloaded.
				item.sizeInKB = (int) (new File(item.filePath).length() / 1024);
			}
			// Clearing the flag skips fit, since that can only lower the total.
			fit(key);
		}
	}

	public synchronized void setSize(String key, int sizeInKB) {
		item(key).sizeInKB = sizeInKB;
		fit(key);
	}

	public synchronized void setSizeAndStatus(String key, int sizeInKB, CacheItem.Status status) {
		item(key).sizeInKB = sizeInKB;
		// The status listener hears the new status before fit deletes any other files.
		setStatus(key, status);
		fit(key);
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	public synchronized void setFilePath(String key, String path) {
		item(key).filePath = path;
	}

	/**
	 * Returns the first match in least-recently-used order, or an empty string when no entry has
	 * the path.
	 */
	public synchronized String getKeyForPath(String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().filePath.equals(path)) {
				return entry.getKey();
			}
		}
		return "";
	}

	public String getDirectory() {
		return System.getProperty("java.io.tmpdir") + File.separator + "audio";
	}

	/**
	 * The same key always gives the same name: a name-based UUID of the key's bytes plus the URL's
	 * extension. A key ending in .mp3 becomes <tmpdir>/audio/<uuid>.mp3, and a key with no
	 * extension gets no suffix.
	 */
	public String createFilePath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		return getDirectory() + File.separator + UUID.nameUUIDFromBytes(key.getBytes())
				+ (extension.length() > 0 ? "." + extension : "");
	}

	/**
	 * On a duplicate key the entry already here is kept. New entries go to the most-recent end and
	 * share their CacheItem objects with the other map. Both maps are locked for the copy.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** Adds the items of a cache file, least recently used first. */
	public synchronized void read(File file) throws IOException, JSONException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		JSONArray array = new JSONArray(new String(data, "UTF-8"));
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.filePath = object.getString("path");
			item.status = CacheItem.Status.valueOf(object.getString("status"));
			item.downloaded = object.getBoolean("downloaded");
			item.sizeInKB = object.getInt("size");
			items.put(object.getString("key"), item);
		}
	}

	/**
	 * Entries are written in the current access order, which read restores; the file is
	 * overwritten whole.
	 */
	public synchronized void write(File file) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("path", item.filePath)
					.put("status", item.status.name()).put("downloaded", item.downloaded).put("size", item.sizeInKB));
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Creates and stores a fresh item for a missing key; either way the key becomes the most
	 * recently used.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	/** Deletes the files of the least recently used other downloaded items until the sizes fit. */
	private void fit(String key) {
		int total = 0;
		for (CacheItem item : items.values()) {
			if (item.downloaded) {
				total += item.sizeInKB;
			}
		}
		// The loop changes only item fields and does not call get or put, which in an
		// access-ordered map would reorder entries during the iteration.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			if (total <= maxSizeInKB) {
				break;
			}
			if (item.downloaded && !entry.getKey().equals(key)) {
				File file = new File(item.filePath);
				// A delete that fails on a file that no longer exists still counts as freed.
				boolean success = file.delete() || !file.exists();
				if (success) {
					total -= item.sizeInKB;
					item.downloaded = false;
					changeStatus(entry.getKey(), item, CacheItem.Status.READY);
				}
				// The callback hears failures too; a failed item stays downloaded and keeps its
				// size in the total.
				if (deleteCallback != null) {
					deleteCallback.onDeleteResult(entry.getKey(), item.filePath, success);
				}
			}
		}
	}
}
