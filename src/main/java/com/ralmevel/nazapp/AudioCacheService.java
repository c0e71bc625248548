package com.ralmevel.nazapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for downloading and caching audio files.
 *
 * @see  AudioCacheApi API interface
 * @see  AudioCacheMap
 */

public class AudioCacheService extends Service implements AudioCacheApi {

	private final static int MAX_CACHE_SIZE_IN_KB = 1024;  // max size of cache (in KB)
	/**
	 * Download broadcasts carry the cache filename they were requested under, and it is compared
	 * with this to detect stale ones.
	 */
	private String currentFilename = "";  // use this to distinguish possible stale intent requests
	private String pendingFilename = "";  // pending file after a save request is made
	/**
	 * This is static, so maps registered by filename outlive a service instance within the
	 * process. It is created lazily in putCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Holds keys handed to FileDownloader and not yet finished, and is set back to null when the
	 * last one is removed.
	 */
	private Set<String> pendingDownloads;
	private long lastSavedTime;
	private long lastChangeTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts open foreground requests. At zero the service saves changes and leaves the
	 * foreground.
	 */
	private int foregroundCount;

	/**
	 * Receives broadcasts from the file downloader and relays them as this service's
	 * download broadcasts, updating the cache items on the way.
	 *
	 * @see FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentCache;

			// whether the broadcast belongs to the current cache file
			String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra, or one naming a file other than the current one, counts as
			// non-current. Updates then apply only to keys the current store already holds.
			if(filename != null && filename.equals(currentFilename)) {
				isCurrentCache = true;
			} else {
				isCurrentCache = false;
			}

			if("com.ralmevel.nazapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI");
				if (dataKey != null && dataKey.length() > 0) {
					if (isCurrentCache || cacheStore.hasItem(dataKey)) {
						String toPath = intent.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH");
						cacheStore.setStatus(dataKey, CacheItem.Status.DOWNLOADING);
						addPendingDownload(dataKey);
						broadcastDownloading(dataKey, toPath);
					}
				}
			}

			if("com.ralmevel.nazapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI");
				boolean releaseNotification = false;

				if(dataKey != null && dataKey.length() > 0) {
					if (isCurrentCache || cacheStore.hasItem(dataKey)) {
						String toPath = intent.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH");
						cacheStore.setDownloaded(dataKey, true);
						cacheStore.setStatus(dataKey, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.ralmevel.nazapp.extra.AUTOPLAY", false);
						if (autoplay) {  // issue any requested broadcast
							// A cancelled PendingIntent just skips autoplay; the download result
							// is still recorded.
							PendingIntent actionIntent = intent.getParcelableExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT");
							if (actionIntent != null) {
								try {
									actionIntent.send();  // broadcast now
								} catch (PendingIntent.CanceledException e) {
									// do nothing
								}
							}
						}

						// Only the current cache file or a key in pendingDownloads took a
						// foreground slot, so only those may give one back. Other downloads leave
						// foregroundCount alone.
						if(!isCurrentCache) {  // don't release notification if this is for a non-current cache
							if (isDownloadPending(dataKey)) {  // but do for a pending or in-progress fg request
								releaseNotification = true;
							}
						} else {
							releaseNotification = true;  // always release for current cache
						}
						// This removal must stay after the isDownloadPending check above; once the
						// key is removed that check returns false and the foreground count would
						// not be released.
						removePendingDownload(dataKey);
						broadcastDownloaded(dataKey, toPath);
						if (releaseNotification) {
							foregroundCount--;    // allow one fewer instances of service in foreground
							// The count is clamped at zero. The save starts before the service
							// leaves the foreground.
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();  // save any changes made since last save
								stopForeground(true);
							}
						}
					}
					// Also update a non-current audio cache if needed
					if (!isCurrentCache) {
						String toPath = intent.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent(getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.setAction("com.ralmevel.nazapp.AudioCacheUpdater.action.SET_DOWNLOADED");
							// copy over any extras
							if (intent != null) {
								// Incoming extras are copied first so the three putExtra calls
								// below overwrite any keys with the same names.
								updaterIntent.putExtras(intent.getExtras());
							}
							// now add intent-specific extras
							updaterIntent.putExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.ralmevel.nazapp.extra.KEY", dataKey);
							updaterIntent.putExtra("com.ralmevel.nazapp.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if("com.ralmevel.nazapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI");
				if(dataKey != null && dataKey.length() > 0) {
					if (isCurrentCache || cacheStore.hasItem(dataKey)) {
						// Both values are cast to int for setProgress and are exact only up to
						// 2147483647 bytes.
						long progressBytes = intent.getLongExtra("com.ralmevel.nazapp.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.ralmevel.nazapp.extra.TOTAL_BYTES", 0L);
						String filePath = intent.getStringExtra("com.ralmevel.nazapp.extra.TO_PATH");

						// For example, "/a/b/song.mp3" becomes "song.mp3". A backslash is used
						// only when the path has no forward slash.
						String title = "";
						if (filePath != null) {
							title = filePath;
							int slashpos = filePath.lastIndexOf('/');
							if (slashpos < 0) {
								slashpos = filePath.lastIndexOf('\\');
							}
							if (slashpos >= 0) {
								title = filePath.substring(slashpos + 1);
							}
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						Notification notification = builder
								.setContentText(title)
								.setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Progress uses the foreground notification's id, so it replaces that
						// notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if("com.ralmevel.nazapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI");
				if(dataKey != null && dataKey.length() > 0) {
					if (isCurrentCache || cacheStore.hasItem(dataKey)) {
						cacheStore.setStatus(dataKey, CacheItem.Status.CANCELLED);
						// Same release rule as for DOWNLOADED: only the current file or a key this
						// service queued.
						if (isCurrentCache || isDownloadPending(dataKey)) {
							removePendingDownload(dataKey);
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();  // save any changes made since last save
								stopForeground(true);
							}
						}
					}
				}
			}

			if("com.ralmevel.nazapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI");
				if(dataKey != null && dataKey.length() > 0) {
					if (isCurrentCache || cacheStore.hasItem(dataKey)) {
						cacheStore.setStatus(dataKey, CacheItem.Status.ERROR);
						// send error broadcast (w/ message if exists)
						String message = intent.getStringExtra("com.ralmevel.nazapp.extra.ERROR_MESSAGE");
						// With no message, the generic error is sent with an empty FILE extra.
						// Otherwise the message itself travels in the FILE extra.
						if(message == null || message.length() <= 0) {
							broadcastError();
						} else {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.ERROR");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILE", message);
							broadcastManager.sendBroadcast(notificationIntent);
						}
						if (isCurrentCache || isDownloadPending(dataKey)) {
							removePendingDownload(dataKey);
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();  // save any changes made since last save
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives load, not found, cancel and error results from the loader service.
	 *
	 * @see AudioCacheLoader
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ralmevel.nazapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}

				// This is the answer to loadAndMerge: an older cache file was loaded so its items
				// can be folded into the current cache and the file removed.
				boolean mergeAndDelete = intent.getBooleanExtra("com.ralmevel.nazapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {  // we loaded an unused file. merge it with main cache and cleanup
					boolean success = false;
					// Merging the current file into itself would end with deleting it, so the
					// current file is refused.
					if (filename.length() > 0 && !filename.equals(currentFilename)) {  // can't be the current file for merge
						// If no map is registered under this filename, nothing is merged, deleted,
						// flagged or broadcast.
						AudioCacheMap cacheToMerge = getCacheMap(filename);  // retrieve if it exists
						if (cacheToMerge != null) {
							if (cacheToMerge != null) {
								// update status & delete listeners
								cacheToMerge.deleteCallback = deleteCallback;
								cacheToMerge.statusListener = statusCallback;
								// update cacheStore, and merge info from previous cache
								if (cacheToMerge != cacheStore) {
									if (cacheStore != null) {  // merge any changes from current cacheStore
										cacheToMerge.merge(cacheStore);
									}
								}
								cacheStore = cacheToMerge;
								// save current (changed) cache in master cache map
								putCacheMap(currentFilename, cacheStore);
							}

							// delete unused filename
							File fileObj = getFileStreamPath(filename);
							String filePath = fileObj.getAbsolutePath();
							if (fileObj.exists()) {  // delete if it exists
								FileDeleteTask deleteTask = new FileDeleteTask(new AudioCacheServiceDeleteCallback(AudioCacheService.this, filePath));
								deleteTask.execute(filePath);  // doesn't return output
							}

							// mark no longer found
							markNotFound(AudioCacheService.this, filename);
							// release memory (remove from cache map)
							if (cacheMaps != null) {
								cacheMaps.remove(filename);
							}

							success = true;
						}
					}
					if (success) {
						// update timestamp
						lastChangeTime = System.currentTimeMillis();
						// broadcast to listeners
						broadcastLoaded(filename);
					}
					return; // done!
				}

				// check to make sure requested filename is the one we want to complete the load for
				if (filename.equals(currentFilename)) {
					// If the loader registered a new map under filename, items recorded in the
					// placeholder store meanwhile are merged into it.
					selectFile(filename, true);  // 2nd arg allows current cache to be merged with map cache
					if (filename.equals(pendingFilename)) {    // clear if resolved
						pendingFilename = "";
					}
					// now update timestamp
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Clearing lets startLoader load this file again later.
					loadingFilename = "";
				}
			}

			if("com.ralmevel.nazapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.ralmevel.nazapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {  // we loaded an unused file that was not found just then
					// A null filename is ignored by markNotFound.
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				// check to make sure requested filename is the one we want to complete the load for
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}

			if("com.ralmevel.nazapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.ralmevel.nazapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {  // we don't care if a merge and delete action didn't work
					return;
				}

				// check to make sure requested filename is the one we want to complete the load for
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}

			if("com.ralmevel.nazapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
				// check to make sure requested filename is the one we want to complete the load for
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Receives save, error, and cancel notices from saver service, and broadcasts a related but
	 * not identical message back to application. A file requested while saving is loaded
	 * once the save has finished.
	 *
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ralmevel.nazapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
				// check to make sure requested filename is the one being saved
				if(filename != null && filename.equals(savingFilename)) {
					// update save timestamp
					lastSavedTime = System.currentTimeMillis();
					// send broadcasts as appropriate
					broadcastSaved(filename);
					// startSaver skips a filename equal to savingFilename, so this must be cleared
					// before the same file can be saved again.
					savingFilename = "";
					// if a different file has been requested, load it now
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if("com.ralmevel.nazapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
				// check to make sure requested filename is the one being saved
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// if a different file has been requested, load it now
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if("com.ralmevel.nazapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
				// check to make sure requested filename is the one being saved
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// if a different file has been requested, load it now
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	// callback for file deletes made by the cache map
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String dataKey, String deletedPath, boolean success) {
            if(success) {
				broadcastDeleted(dataKey, deletedPath);
            } else {
				// pass message to listeners
				broadcastErrorMessage(dataKey, getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };

	/**
	 * This needs deleteCallback to be initialised already; see the field order above.
	 */
	private AudioCacheMap cacheStore = new AudioCacheMap(MAX_CACHE_SIZE_IN_KB, deleteCallback);

	// status change callback
	private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String dataKey, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(dataKey, status);
        }
    };

    public final void setItemSize(String dataKey, int itemSizeInK) {
        if(cacheStore != null) {
            cacheStore.setSize(dataKey, itemSizeInK);
        }
    }

    public final void setItemSizeAndStatus(String dataKey, int itemSizeInK, CacheItem.Status status) {
        if(cacheStore != null) {
            cacheStore.setSizeAndStatus(dataKey, itemSizeInK, status);
        }
    }

    public final void setItemStatus(String dataKey, CacheItem.Status status) {
        if(cacheStore != null) {
            cacheStore.setStatus(dataKey, status);
        }
    }

    public final void setItemDownloaded(String dataKey, boolean downloaded) {
        if(cacheStore != null) {
            cacheStore.setDownloaded(dataKey, downloaded);
        }
    }

	/**
	 * Returns true when the key is already pending, already cached on disk, or handed to
	 * FileDownloader. Returns false for an empty key, a missing store or no network.
	 */
	public final boolean requestDownload(String dataKey, boolean forceDownload, boolean autoplay, PendingIntent actionIntent) {
		// sanity checks
		if (isDownloadPending(dataKey)) {
			// already in the queue or in progress
			return true;
		}

		// show notification to bump startForeground service timer
		NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
		Notification notification = notificationBuilder.setContentText("").build();  // delayed filename
		showForegroundNotification(notification);

		if(cacheStore == null || dataKey == null || dataKey.length() <= 0) {
			releaseForegroundNotification();
			return false;
		}

		// check if there is a cached file matching this url
		if (!forceDownload && cacheStore.hasFile(dataKey)) {
			String filePath = cacheStore.getFilePath(dataKey);
			File fileObj = new File(filePath);
			if (fileObj.exists()) {  // set item to downloaded and ready for play!
				cacheStore.setStatus(dataKey, CacheItem.Status.READY);
				broadcastAlreadyCached(dataKey, filePath);
				releaseForegroundNotification();
				return true;
			}
		}

		if(NetworkUtils.isAvailable() == false) {
			releaseForegroundNotification();
			return false;
		}

		cacheStore.setStatus(dataKey, CacheItem.Status.QUEUED);
		// get path for file being downloaded (generate filename)
		File dirObj = new File(cacheStore.getDirectory());
		dirObj.mkdirs();
		String toPath = cacheStore.createFilePath(dataKey);
		cacheStore.setFilePath(dataKey, toPath);

		// fork download process in background service
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", dataKey);
		intent.putExtra("com.ralmevel.nazapp.extra.TO_PATH", cacheStore.getFilePath(dataKey));
		intent.putExtra("com.ralmevel.nazapp.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.ralmevel.nazapp.extra.AUTOPLAY", autoplay);
		// The download is tagged with the cache file current at request time. If the service
		// switches files before completion, the receiver can then tell the download is
		// non-current.
		intent.putExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.ralmevel.nazapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (actionIntent != null) {
			intent.putExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT", actionIntent);
		}
		intent.putExtra("com.ralmevel.nazapp.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes =  new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.ralmevel.nazapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// add to pending download list
		addPendingDownload(dataKey);

		return true;
	}

	public final boolean startDownload(String dataKey) {
		return requestDownload(dataKey, false, false, null);
	}

	public final void cancelDownload(String dataKey) {
		// Only queued or downloading items get a cancel intent; other states need nothing.
		if(cacheStore == null || dataKey == null || dataKey.length() <= 0) {
			return;
		}
		CacheItem.Status status = cacheStore.getStatus(dataKey);
		if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			// for cancel intent, must specify requested name of service class ...
			Intent intent = new Intent("com.ralmevel.nazapp.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", dataKey);
			intent.putExtra("com.ralmevel.nazapp.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.ralmevel.nazapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns true once a delete has been started or the item reset. The outcome of an actual
	 * delete arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String dataKey) {
		if(cacheStore == null || dataKey == null || dataKey.length() <= 0) {
			return false;
		}
		// get path, if it exists, from cache store
		if(cacheStore.hasFile(dataKey)) {
			final String filePath = cacheStore.getFilePath(dataKey);
			if(filePath != null && filePath.length() > 0) {
				File fileObj = new File(filePath);
				if (fileObj.exists()) {  // delete if it exists
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheStore.setDownloaded(dataKey, false);  // change status to indicate it has been deleted
								cacheStore.setStatus(dataKey, CacheItem.Status.READY);
								// pass message to listeners
								broadcastDeleted(dataKey, filePath);
							} else {
								// pass message to listeners
								broadcastErrorMessage(dataKey, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					deleteTask.execute(filePath); // result arrives in the callback
				} else {
					// go ahead and update the cache item anyway
					cacheStore.setDownloaded(dataKey, false);  // change status to indicate it has been deleted
					cacheStore.setStatus(dataKey, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getCacheItem(String dataKey) {
		if(cacheStore != null) {
			return cacheStore.getItem(dataKey);
		}
		// Callers get the empty item rather than null when there is no store.
		return CacheItem.empty();
	}

	public final boolean hasItem(String dataKey) {
		if(cacheStore != null) {
			return cacheStore.hasItem(dataKey);
		}
		return false;
	}

	public final boolean hasFile(String dataKey) {
		if(cacheStore != null) {
			return cacheStore.hasFile(dataKey);
		}
		return false;
	}

	public final String getFilePath(String dataKey) {
		if(cacheStore != null) {
			return cacheStore.getFilePath(dataKey);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if(cacheStore != null) {
			return cacheStore.getDirectory();
		}
		return "";
	}

	public final String getCacheKey(String toPath) {
		if(cacheStore != null) {
			return cacheStore.getKeyForPath(toPath);
		}
		return "";
	}

    /**
     * A filename equal to the current one, or empty, does nothing.
     */
    public final void switchFile(String filename) {
		// make sure filename is valid and is not same as current
        if(filename.length() <= 0) {
			return;
		}

		// check if current cache object exists
		if(cacheStore != null) {
			if(filename.equals(currentFilename)) {  // no change!
				return;
			}

			// if no current filename, then just switchFile to the requested file
			if (currentFilename == null || currentFilename.length() <= 0) {
				// No file was selected yet, so items gathered in the unnamed store are merged into
				// the selected one.
				selectFile(filename, true);  // 2nd arg allows current cache to be merged with map cache
				return;
			}

			// 1st save current contents to the master cache map and to file for the previous file
			putCacheMap(currentFilename, cacheStore);
			saveFile(currentFilename);
		}
		// Merging is off, so the previous file's items stay with the previous file.
		selectFile(filename, false);
	}

	/**
	 * This skips files flagged not found and the current file. The loader replies to
	 * AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
	 */
	public final void loadAndMerge(String filename) {
		// make sure filename is valid and is not same as current
		if(filename.length() > 0) {
			boolean b404 = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					b404 = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!b404) {
				if (!filename.equals(currentFilename)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename); // which file to load
					loaderIntent.putExtra("com.ralmevel.nazapp.extra.MERGE_AND_DELETE", true);
					startService(loaderIntent);
				}
			}
		}
	}

	/**
	 * The flag lives in the "AudioCacheService" preferences under "notfound_" plus the filename,
	 * which are the same name and key loadAndMerge reads. Nothing in this class clears it.
	 */
	private static void markNotFound (Context context, String filename) {
		if(filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Common code to select a particular file, including kick starting a background
	 * process to retrieve the info from disk.
	 *
	 * @param filename  the filename being used to cache station info
	 * @param bMergeCache  whether the current cache is merged into the selected one
	 */
	private void selectFile(String filename, boolean bMergeCache) {
		// first: look in main cache map
		AudioCacheMap newStore = getCacheMap(filename);
		// The fresh store is registered under filename as a placeholder, so getCacheMap finds it
		// while the loader runs.
		if(newStore == null) {  // if not found, start load process
			cacheStore = new AudioCacheMap(MAX_CACHE_SIZE_IN_KB, deleteCallback);
			// update status listener
			cacheStore.statusListener = statusCallback;
			// add to map (use as a placeholder while loading data)
			putCacheMap(filename, cacheStore);
			// kick-start background process to load data
			startLoader(filename);
		} else {
			// update delete listener & status listener
			newStore.deleteCallback = deleteCallback;
			newStore.statusListener = statusCallback;
			// before changing cache, merge in local cacheStore, if possible
			if(bMergeCache && cacheStore != null && newStore != cacheStore) {
				newStore.merge(cacheStore);
			}
			cacheStore = newStore;
		}
		// This is set after cacheStore is chosen, so the name and the store change together.
		currentFilename = filename;  // always update after getting cache
	}

	/**
	 * Starts a background process to save the cached info to disk, if there are
	 * changes made since the last save.
	 */
	private void saveIfChanged() {
		// only save if there are pending changes
		if(hasPendingChanges()) {
            startSaver(currentFilename, cacheStore);
		}
	}

	private void saveFile(String filename) {
		startSaver(filename, cacheStore);
	}

    /**
     * Nothing happens when the same file is already loading; loadingFilename is cleared by the
     * loader receiver.
     */
    final void startLoader(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename); // which file to load
                loadingFilename = filename;
                startService(loaderIntent);
                // clear pending - it has been acted upon
                if(filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * The intent carries only the filename, so the map is registered under that name before the
     * saver starts. A second save of the same file is skipped while one is running.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null) {
            if(!filename.equals(savingFilename)) {
                Intent svrServiceIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
                svrServiceIntent.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename); // which file to save
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, svrServiceIntent);
            }
        }
    }

	/**
	 * Show a persistent notification and boost process priority to foreground.
	 * Each call adds one to the count of open foreground requests.
	 */
	private void showForegroundNotification(Notification notification) {
		// Every call adds one, and repeated startForeground calls with the same id update the one
		// notification. The count is released at zero, never below.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Gives back a foreground request that no download will release. At zero the service saves
	 * changes and leaves the foreground.
	 */
	private void releaseForegroundNotification() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();  // save any changes made since last save
			stopForeground(true);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			// The "audio_cache" channel is created in onCreate on API 26 and above.
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Add a station to the internal download queue
	 *
	 * @param dataKey  the url of station
	 */
	private void addPendingDownload(String dataKey) {
		// Created lazily; isDownloadPending treats null as empty.
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(dataKey);
	}

	/**
	 * Remove a station from the internal download queue
	 *
	 * @param dataKey  the url of station
	 */
	private void removePendingDownload(String dataKey) {
		if(pendingDownloads == null) {
			return;
		}
		pendingDownloads.remove(dataKey);
		// cleanup if now empty
		if(pendingDownloads.isEmpty()) {
			// Reset to null so an empty set holds no memory.
			pendingDownloads = null;
		}
	}

	/**
	 * Check if the station matching dataKey is in the download queue
	 *
	 * @param dataKey  the url of station
	 */
	final boolean isDownloadPending(String dataKey) {
		if(pendingDownloads == null || dataKey == null) {
			return false;
		}
		return pendingDownloads.contains(dataKey);
	}


	// broadcast events

	final void broadcastLoaded(String filename) {   // util:notification broadcast:loaded complete
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.LOADED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastCancelled(String filename) {  // util:notification broadcast:cancelled
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.CANCELLED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastError() {  // util:notification broadcast:generic error
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error without a message.
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILE", "");
		broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.ERROR_MESSAGE", message);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILE", file);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastDownloaded(String fileDownloaded, String filePath) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.DOWNLOADED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", fileDownloaded);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	private void broadcastDownloading(String fileDownloading, String filePath) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.DOWNLOADING");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", fileDownloading);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastDeleted(String fileDeleted, String filePath) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.DELETED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", fileDeleted);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	private void broadcastAlreadyCached(String fileCached, String filePath) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FROM_URI", fileCached);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	private void broadcastStatusChange(String dataKey, CacheItem.Status status) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.STATUS_CHANGE");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.STATUS", status.name());
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILE", dataKey);
		broadcastManager.sendBroadcast(notificationIntent);

		// also notify an additional listener, if any
		if(statusListener != null) {
			statusListener.onStatusChanged(dataKey, status);
		}
	}

	private void broadcastSaved(String filename) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.ralmevel.nazapp.AudioCache.broadcast.SAVED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.ralmevel.nazapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(notificationIntent);
	}


	private boolean hasPendingChanges() {
		// Equal times mean no change; before any change both are 0, giving false.
		return lastChangeTime > lastSavedTime;
	}

	private StatusListener statusListener;

	// service lifecycle methods

    private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;

	/**
	 * Receives results from the updater service, which marks downloads as done in
	 * audio caches that are not the current one.
	 *
	 * @see AudioCacheUpdater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Check download/save results
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.KEY");
				if (dataKey != null && dataKey.length() > 0) {
					String filePath = intent.getStringExtra("com.ralmevel.nazapp.extra.PATH");
					// call autoplay intent, if set
					boolean autoplay = intent.getBooleanExtra("com.ralmevel.nazapp.extra.AUTOPLAY", false);
					if (autoplay) {  // issue any requested broadcast
						PendingIntent actionIntent = intent.getParcelableExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT");
						if (actionIntent != null) {
							try {
								actionIntent.send();  // broadcast now
							} catch (PendingIntent.CanceledException e) {
								// do nothing
							}
						}
					}
					// Only a key this service queued gives back a foreground slot. DOWNLOADED is
					// broadcast either way.
					if (isDownloadPending(dataKey)) {  // release for a pending or in-progress fg request
						removePendingDownload(dataKey);
						broadcastDownloaded(dataKey, filePath);  // show broadcast but no changes made to current cache
						// one fewer instances of service in foreground
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();  // save any changes made since last save
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(dataKey, filePath);
					}
				}
			}

			if("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.KEY");
				if(dataKey != null && dataKey.length() > 0) {
					if(isDownloadPending(dataKey)) {
						removePendingDownload(dataKey);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();  // save any changes made since last save
							stopForeground(true);
						}
					}
				}
			}

			if("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String dataKey = intent.getStringExtra("com.ralmevel.nazapp.extra.KEY");
				if(dataKey != null && dataKey.length() > 0) {
					if(isDownloadPending(dataKey)) {
						removePendingDownload(dataKey);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();  // save any changes made since last save
							stopForeground(true);
						}
					}
				}
			}
		}
	}

    @Override
    public IBinder onBind(Intent i) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override

    public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			// disable these attributes
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}

        // initial cache store object
        if(cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap(MAX_CACHE_SIZE_IN_KB, deleteCallback);
        }
        // update status listener
        cacheStore.statusListener = statusCallback;

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralmevel.nazapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralmevel.nazapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralmevel.nazapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralmevel.nazapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralmevel.nazapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
			{
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralmevel.nazapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
			{
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Reset only when the receiver is first registered.
				savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralmevel.nazapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
            }
        }

		if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralmevel.nazapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // unregister all intent receivers
        if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
        }

        if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
        }

        if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
        }

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are already unregistered, so this instance never sees the result of this save.
        saveIfChanged();

        if (cacheStore != null) {
			cacheStore.statusListener = null;
            cacheStore.deleteCallback = null;
        }
        // The public setters and getters check for a null store, so calls after destroy do nothing
        // or return defaults.
        cacheStore = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.ralmevel.nazapp.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.ralmevel.nazapp.AudioCache.action.SAVE_CACHE")) {
			// allow specific filename to be specified by service caller, otherwise just use current cache
			String saveFilename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");
			// An empty filename falls back to the current file; if both are empty, startSaver
			// ignores the request.
			if((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				saveFilename = currentFilename;
			}

			// optionally, don't save if there are no pending changes
			if(!intent.getBooleanExtra("com.ralmevel.nazapp.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
				saveFile(saveFilename);
			}
        } else if(action.equals("com.ralmevel.nazapp.AudioCache.action.LOAD_CACHE")) {
            String newFilename = intent.getStringExtra("com.ralmevel.nazapp.extra.FILENAME");

            // allow specific filename to be specified by service caller, otherwise just use current cache
            if((newFilename == null || newFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                newFilename = currentFilename;
            }
            startLoader(newFilename);
        } else if(action.equals("com.ralmevel.nazapp.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.ralmevel.nazapp.AudioCache.action.DOWNLOAD")) {
			requestDownload(intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI"),
					intent.getBooleanExtra("com.ralmevel.nazapp.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.ralmevel.nazapp.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.ralmevel.nazapp.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.ralmevel.nazapp.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.ralmevel.nazapp.extra.FROM_URI"));
		}

        // START_NOT_STICKY means the system does not restart the service after killing it unless a
        // new start intent arrives.
        return START_NOT_STICKY;  // lets garbage collector shut us down if needed
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;  // return true so onRebind is called in case the activity reloads and rebinds
	}

    // hooks

    static int getCacheSize() {
        return MAX_CACHE_SIZE_IN_KB;
    }

    /**
     * An empty filename is ignored, and a null map removes the entry.
     */
    public static void putCacheMap(final String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
			// allocate map, if needed
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					// replace any existing cache item
					cacheMaps.put(filename, map);
				} else {
					// passing a null arg removes the item
					cacheMaps.remove(filename);
				}
			}
        }
    }

    /**
     * Returns null for an empty name or an unregistered file.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
			if(cacheMaps != null) {
				return cacheMaps.get(filename);
			}
        }
        return null;
    }


}
