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

/**
 * PlaylistManager Intent service is used to manage various Playlist-related actions.
 * <p>
 * To call this Intent in particular to load a playlist.. An Intent object should be created with the
 * {@link #loadIntent(Context, java.lang.String)} method, and then passed into the Context.startService() method.
 */
public class Audioplayer_1589924167_50dbae3c73_PlaylistManager extends IntentService {
    /**************************** Private Members ********************************************/
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both sides read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. onDestroy reads it, and it is the
     * STATUS extra of every error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field holds the latest loaded or expanded {@link Playlist}.
     */
    private static Playlist currentPlaylist;

    /**
     * The prefix of the names used by this service
     */
    private static final String BASE_NAME = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.";

    /**
     * The name of the shared preferences holding the status
     */
    private static final String PREFS_NAME = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager";

    /**
     * The shared preferences key of the status
     */
    private static final String STATUS_KEY = "STATUS";

    // actions handled by this service
    private static final String LOAD = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.action.LOAD";
    /**
     * EXPAND and SAVE both work on the static current playlist, not on a playlist carried in the
     * intent.
     */
    private static final String EXPAND = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.action.CANCEL";

    // broadcasts sent by this service
    private static final String LOADED = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; its STATUS extra names
     * the status loadPlaylist left behind.
     */
    private static final String NOT_LOADED = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVED = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXPANDED = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.ralmevel.nazapp.Audioplayer_1589924167_50dbae3c73.PlaylistManager.broadcast.ERROR";

    // intent extras
    private static final String FILENAME = "com.ralmevel.nazapp.PlaylistManager.extra.FILENAME";
    /**
     * Optional extra. If absent, onHandleIntent uses 86400000 ms (24 hours); 0 or less turns off
     * the age check.
     */
    private static final String MAX_AGE = "com.ralmevel.nazapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.ralmevel.nazapp.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.ralmevel.nazapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.ralmevel.nazapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.ralmevel.nazapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /*********************** Constructors *************************************/

    /**
     * Constructor
     */
    public Audioplayer_1589924167_50dbae3c73_PlaylistManager() {
        // Name of the IntentService worker thread.
        super("Audioplayer_1589924167_50dbae3c73_PlaylistManager");
    }


    /********************* Public Methods *************************************/

    /**
     * Creates an Intent object with information about loading a playlist
     * The resulting Intent object can then be passed into Context.startService() to start the IntentService
     *
     * @param filename The file name that the playlist will be loaded from
     * @return Intent The Intent object that can be used to start this IntentService
     */
    static Intent loadIntent(final Context context, final String filename) {
        // Create an intent object with predefined parameters that starts this service
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1589924167_50dbae3c73_PlaylistManager.class);

        // attach the intent params provided
        intent.putExtra(FILENAME, filename);
        // 0 accepts a playlist file of any age and overrides the 24-hour default used when the
        // extra is absent.
        intent.putExtra(MAX_AGE, 0L);

        // return the Intent object
        return intent;
    }

    /**
     * The prefix of the names used by this service.
     * @return The name prefix
     */
    public static String getBaseName() {
        // Action and broadcast names start with this prefix; the intent extra keys do not.
        return BASE_NAME;
    }


    /********************* Package Methods *************************************/

    /**
     * The current playlist loaded by the service.
     * @return The current {@link Playlist}, or null if none
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives each service instance and is shared with every caller in the
        // process. It is not persisted like the status.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // broadcastLoaded and broadcastExpanded call this before sending, so the playlist is
        // current by the time receivers get the broadcast.
        currentPlaylist = newPlaylist;
    }


    /**
     * Reads the current {@link PlaylistStatus} in shared preferences
     * @param contextWrapper A ContextWrapper to access shared preferences
     * @return {@link PlaylistStatus} The status read in shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // a default set of values for the playlist status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The same preferences file is written by storeStatus, so any component can ask for the
        // status without binding to the service.
        SharedPreferences p = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if (p != null && p.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Checks whether a playlist is currently being expanded
     * @param contextWrapper A ContextWrapper to access shared preferences
     * @return boolean Whether a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is currently being loaded or expanded
     * @param contextWrapper A ContextWrapper to access shared preferences
     * @return boolean Whether a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // check the playlist status
        PlaylistStatus status = readStatus(contextWrapper);

        // return based on the playlist status
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is currently being saved or expanded
     * @param contextWrapper A ContextWrapper to access shared preferences
     * @return boolean Whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // check the playlist status
        PlaylistStatus status = readStatus(contextWrapper);

        // return based on the playlist status
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /********************* Lifecycle Methods *************************************/

    @Override
    public void onCreate() {
        // IntentService.onCreate starts the worker thread, so it must run before anything else
        // here.
        super.onCreate();

        // initialize the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests never
     * overlap in one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // check to make sure the incoming intent object is not null
        if (intent == null) return;

        // determine the action to perform
        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            // set the status to be loading
            setStatus(PlaylistStatus.LOADING);

            // get params from the intent object
            final String filename = intent.getStringExtra(FILENAME);
            // A missing extra gives 86400000 ms, which is 24 hours; loadIntent always sends 0
            // instead.
            final long max_age_millisecs = intent.getLongExtra(MAX_AGE, 86400000L);

            // check to see that the file name is valid
            if (filename == null || "".equals(filename)) {
                // A null or empty file name fails at once. broadcastError then adds no FILENAME
                // extra for null, but does add an empty name.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load a playlist
            Playlist newPlaylist = loadPlaylist(filename, max_age_millisecs);

            // Any of the three cancel signals counts. Nothing shown resets cancelled, so after a
            // CANCEL every later LOAD in this instance ends as cancelled.
            if (!cancelled && (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                // A null result broadcasts NOT_LOADED with the status loadPlaylist set: STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (newPlaylist != null) {
                    // loader succeeded
                    broadcastLoaded(newPlaylist, filename);

                } else {
                    // loader failed for some reason
                    broadcastNotLoaded(filename);
                }

            } else {
                // Cancellation overrides whatever loadPlaylist set, even if a playlist was loaded.
                // That playlist is then never made current.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (EXPAND.equals(action)) {
            // Stays null when there is no current playlist, so that error broadcast carries no
            // PLAYLIST_ID.
            String playlistId = null;

            // set the status to expanding
            setStatus(PlaylistStatus.EXPANDING);

            // get the current playlist
            Playlist fromPlaylist = getCurrentPlaylist();

            Playlist newPlaylist = null;
            if (fromPlaylist != null) {
                // get the playlist id
                playlistId = fromPlaylist.id;

                // get the intent resource ids
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                // An absent resource id extra gives 0, which is not a valid resource id;
                // getStringArray then throws Resources.NotFoundException.
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // Saving needs the flag and a non-empty name. A null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // check if the user cancelled the expanding
                if (cancelled) {
                    // Cancelled before the expander was created, so no expansion is attempted.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                } else {
                    // do playlist expanding
                    Resources res = fromPlaylist == null ? null : getResources();
                    if (res != null) {
                        // Kept in a field so that a CANCEL in onStartCommand, or onDestroy, can
                        // cancel the expansion while it runs.
                        this.expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                        if (this.expander != null) {
                            // get string arrays from resource ids
                            String[] trackFiles = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            // Carries title, artist, description and artwork over from the source
                            // playlist.
                            this.expander.title = fromPlaylist.title;
                            this.expander.artist = fromPlaylist.artist;
                            this.expander.description = fromPlaylist.description;
                            this.expander.artwork = fromPlaylist.artwork;

                            // expand the current playlist
                            newPlaylist = this.expander.expand(trackFiles, trackTitles, trackDescs, trackTypes).getPlaylist();
                        }
                    }
                }

                // check if the user cancelled the expanding
                if (expander != null && expander.isCancelled()) {
                    // Cancellation during the expansion wins even if it returned a playlist; that
                    // playlist is discarded and the current playlist is unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // process the results...
                if (newPlaylist != null) {
                    // expanding succeeded
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(fromPlaylist);
                    // AudioService gets the old playlist first; broadcastExpanded then makes the
                    // expanded playlist current.
                    broadcastExpanded(newPlaylist);

                    // save the playlist?
                    if (save) {
                        // The save runs on the same worker thread, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    // expanding failed/problem occurred
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                // problem expanding current playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (SAVE.equals(action)) {
            // set the status to be saving
            setStatus(PlaylistStatus.SAVING);

            // get params from the intent object
            Playlist newPlaylist = getCurrentPlaylist();
            // A null current playlist or a null or empty name ends in ERROR_SAVING inside
            // savePlaylist.
            String filename = intent.getStringExtra(FILENAME);

            // save the current playlist
            savePlaylist(newPlaylist, filename);

        } else if (CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued. That lets CANCEL reach the running
     * loader or expander instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if the calling intent is requesting to cancel the service
        if (intent != null) {
            // determine the action to perform
            String action = intent.getAction();
            // The CANCEL intent is still passed on to super and queued, so onHandleIntent later
            // receives it and does nothing.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                // stopSelf with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        // return default behavior
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while SAVING, so stopping the service does not cancel a save that
     * is in progress.
     */
    @Override
    public void onDestroy() {
        // cancel the playlist loader
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // cancel the playlist expander
        if (expander != null && (expander.isWaiting() || expander.isRunning()))
            expander.cancel();

        // destroy this instance
        super.onDestroy();
    }

    /********************** Private Methods *********************************/

    /**
     * Loads playlist information for the specified playlist filename
     * @param filename The file name the playlist is loaded from
     * @param max_age_millisecs The maximum age of the playlist file, or 0 for any age
     * @return {@link Playlist} Returns the loaded playlist object, or null if failed to load
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        // Stays null on a stale file, a missing file, an IO error, a cancelled loader or a failed
        // loader.
        Playlist result = null;

        // instantiate a new playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        // do document loading in a try-catch block
        try {
            // record the start loading time
            long started_ms = System.currentTimeMillis();

            // do loading of the document
            loader.load(this, filename);

            // a failed load is an error; a cancelled one is reported by onHandleIntent
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // check if the cancelling was requested
            if (loader.isCancelled() || loader.hasFailed()) return null;

            // check if playlist file was loaded, and within max_age
            long playlist_age = started_ms - loader.timestamp;
            // Example: with a limit of 86400000, a file stamped 90000000 ms before the start is
            // stale. A stamp later than the start gives a negative age, which also counts as
            // stale.
            if (max_age_millisecs > 0 && (playlist_age < 0 || playlist_age > max_age_millisecs)) {
                // the loaded playlist file is stale
                setStatus(PlaylistStatus.STALE);
                // STALE is kept as the status, so the NOT_LOADED broadcast reports STALE.
                return null;
            }

            // get the loaded root
            result = loader.createPlaylist(this);

            // the playlist was loaded fresh
            setStatus(PlaylistStatus.FRESH);

            // notify the audio service of the loaded playlist
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            // the playlist file was not found
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            // an error occurred
            e.printStackTrace();
            // FileNotFoundException is caught first because it is an IOException; swapping the two
            // catches would hide NOT_FOUND.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // On cancel inside the loader, the status is left at LOADING.
        return result;
    }

    /**
     * Saves the loaded playlist information to the file name provided
     * @param playlist The playlist to save
     * @param filename The file name to save the playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // check to see if the filename is valid
        if (playlist == null || filename == null || "".equals(filename)) {
            // catches any invalid input
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The bad input is reported here; the status is only set to SAVING after the checks
            // pass.
            broadcastError(filename, null);
            return;
        }

        // there was a valid playlist and filename
        setStatus(PlaylistStatus.SAVING);

        // instantiate a new playlist loader
        loader = new Playlist.PlaylistLoader(playlist);
        // This replaces the loader field, so a later CANCEL targets the saving loader, except in
        // onDestroy while the status is SAVING.
        if (loader == null) return;

        // do playlist saving in a try/catch block
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returning here keeps the error status and broadcast below for the exception path
            // only.
            return;

        } catch (IOException e) {
            // an error occurred
            e.printStackTrace();
        }

        // an error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sets the new status and stores it
     * @param newStatus The new {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus newStatus) {
        // use local field
        status = newStatus;

        // persist in preferences
        storeStatus(STATUS_KEY, newStatus);
    }


    /**
     * Defines an Intent for broadcasting that the playlist was loaded completed
     */
    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        // initialize the intent object
        Intent intent = new Intent();

        // set the action to determine which broadcast receiver will handle the action
        intent.setAction(LOADED);

        // set the category for this intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set as the current playlist
        setCurrentPlaylist(loadedPlaylist);

        // add the file name as the Intent data
        intent.putExtra(FILENAME, filename);

        // add extra identifying the playlist in this broadcast
        intent.putExtra(PLAYLIST_ID, loadedPlaylist.id);

        // send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Defines an Intent for broadcasting that the playlist could not be loaded
     */
    private void broadcastNotLoaded(String filename) {
        // initialize the intent object
        Intent intent = new Intent();

        // set the action to determine which broadcast receiver will handle the action
        intent.setAction(NOT_LOADED);

        // set the category for this intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the result code
        intent.putExtra(STATUS, status.name());

        // add the file name as the Intent data
        intent.putExtra(FILENAME, filename);

        // send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Defines an Intent for broadcasting that the playlist was saved
     */
    private void broadcastSaved(String filename) {
        // initialize the intent object
        Intent intent = new Intent();

        // set the action to determine which broadcast receiver will handle the action
        intent.setAction(SAVED);

        // set the category for this intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the file name as the Intent data
        intent.putExtra(FILENAME, filename);

        // send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Defines an Intent for broadcasting that the playlist was expanded
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        // initialize the intent object
        Intent intent = new Intent();

        // set the action to determine which broadcast receiver will handle the action
        intent.setAction(EXPANDED);

        // set the category for this intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set as the current playlist
        setCurrentPlaylist(expandedPlaylist);

        // add extra identifying the playlist in this broadcast
        intent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

        // send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Defines an Intent for broadcasting an error with the current status
     */
    private void broadcastError(String filename, String playlist_id) {
        // initialize the intent object
        Intent intent = new Intent();

        // set the action to determine which broadcast receiver will handle the action
        intent.setAction(ERROR);

        // set the category for this intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the result code
        intent.putExtra(STATUS, status.name());

        // add the file name, if available
        if (filename != null)
            intent.putExtra(FILENAME, filename);

        // add the id of the playlist, if available
        if (playlist_id != null)
            intent.putExtra(PLAYLIST_ID, playlist_id);

        // send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a key-value pair in shared preferences
     * @param key The preferences key
     * @param status The status stored under the key
     */
    private void storeStatus(String key, PlaylistStatus status) {
        // Uses the same file and mode as readStatus, so other components read back exactly what is
        // written here.
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
             SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

}
