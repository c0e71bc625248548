/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action is the action prefix plus a
 * suffix. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll readStatus and the is... helpers without
 * binding. Load and expand publish their result through the static currentPlaylist, which expand
 * and save then read, so a load must succeed before an expand or save has input. Cancel intents
 * are acted on in onStartCommand on the main thread, setting flags that the worker checks once a
 * step returns.
 */
package com.ralmevel.nazapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589924168_a4814e12a8_PlaylistManager extends IntentService {
	public Audioplayer_1589924168_a4814e12a8_PlaylistManager() {
		// The name given to the superclass names the worker thread that runs onHandleIntent.
		super("Audioplayer_1589924168_a4814e12a8_PlaylistManager");
	}

	public static final String EXTRA_FILES_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ralmevel.nazapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ralmevel.nazapp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralmevel.nazapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralmevel.nazapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A load intent without this extra gets DEFAULT_MAX_AGE_MILLISECS; a value of 0 or less turns
	 * the age check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralmevel.nazapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24hrs in msecs
	/**
	 * Both intent actions and broadcast actions are this prefix plus a short suffix, so a receiver
	 * must filter on the joined string, e.g. prefix + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() { return "com.ralmevel.nazapp.Audioplayer_1589924168_a4814e12a8.PlaylistManager."; }
	/**
	 * In-memory copy used when building broadcasts; the copy other components see is the one
	 * saveStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand and onDestroy write or read them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance and stays readable after the
	 * service stops.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Puts a max age of 0, so a playlist file of any age is accepted as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audioplayer_1589924168_a4814e12a8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Writes through to SharedPreferences with commit, so a reader polling readStatus sees the
	 * statuses in the order they are set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status has ever been written; reads the same preferences file that
	 * saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("com.ralmevel.nazapp.Audioplayer_1589924168_a4814e12a8.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return(status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone while the status is SAVING, so destroying the service does not
		// cancel a save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only intents that omit the extra get the 24-hour default; createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals wins over a result, since a cancel can
					// arrive while loadPlaylist is running.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out so a receiver can fetch the
							// playlist with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist = getCurrentPlaylist();
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					Playlist expandedPlaylist = null;
					// The four resource ids name parallel string arrays; absent extras give 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel delivered earlier skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source playlist's id and name and
							// copies its metadata before expanding.
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.title = srcPlaylist.title;
								expander.artist = srcPlaylist.artist;
								expander.description = srcPlaylist.description;
								expander.artwork = srcPlaylist.artwork;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
							}
						}
					}

					// Checked again after expand returns, since onStartCommand can cancel the
					// expander while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the source playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist handles a null playlist or
				// filename by reporting ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// See overridden onStartCommand() below
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A queued intent runs only after the one before it finishes, so cancelling in
			// onHandleIntent would wait behind a long load; onStartCommand runs as soon as the
			// intent arrives.
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// Nothing in this class sets this back to false, so later load and expand intents
				// handled by the same instance end as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service even if intents are still queued,
				// which then runs onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeds and is young enough; otherwise it returns
	 * null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startLoadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null; a cancelled one leaves the status at LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the default limit: start 100,000,000 and timestamp 13,000,000
					// give an age of 87,000,000, above 86,400,000, so STALE; a timestamp after the
					// start gives a negative age, also STALE.
					final long ageMillisecs = startLoadTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist only after the status is FRESH.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(loadedPlaylist);
	}

	/**
	 * Every path that does not return after a successful save ends in ERROR_SAVING: null playlist,
	 * null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist savePlaylist, final String filename) {
		if (savePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a cancel or onDestroy during the save acts on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(savePlaylist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.ralmevel.nazapp.Audioplayer_1589924168_a4814e12a8.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status field, so callers set the status first; each caller here does so.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
