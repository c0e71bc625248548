/*
 * Drives the two playlist manager services under Robolectric and checks what they broadcast back.
 * Each test registers a local receiver with listen, starts the service through the Host rule, then
 * takes the result broadcasts one by one with waitFor, in the order they arrived. Playlists are
 * written and read in the app's private files through Playlist.PlaylistLoader, and the manager's
 * current playlist is set and read through static methods between steps. Playlists are compared as
 * strings built by text, so a lost field shows up in the failure message. listen must run before
 * the service is started, or early broadcasts are missed.
 */
package com.ralmevel.nazapp;

import static com.ralmevel.nazapp.Audioplayer_1589924168_a4814e12a8_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * One application context serves as the file store, the broadcast manager's context and the
	 * target of every explicit intent.
	 */
	private final Application ctx = RuntimeEnvironment.getApplication();
	@Rule
	public final Host host = new Host();
	/**
	 * Broadcasts queue here in arrival order, and waitFor takes them from the head.
	 */
	private final List<Intent> got = new ArrayList<>();

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// An intent matches a filter only if the filter lists each of the intent's categories, so
		// this lets broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	private Intent waitFor(String broadcast) {
		// The wait condition is only that some broadcast has arrived, not that it is this one; the
		// action check below catches a wrong one.
		host.await(broadcast, () -> got.size() > 0);
		Intent intent = got.remove(0);
		// Only the end of the action is checked, since listen already limits the queue to one
		// prefix; the action is the failure message.
		assertTrue(intent.getAction(), intent.getAction().endsWith(broadcast));
		return intent;
	}

	/**
	 * Every metadata field is set so that text catches any field that a save, load or expand
	 * drops.
	 */
	private static Playlist playlist(String id) {
		Playlist p = new Playlist(id, "Name " + id);
		p.title = "Title";
		p.artist = "Artist";
		p.description = "Desc";
		p.artwork = "art.png";
		return p;
	}

	/**
	 * For playlist("a") with no tracks this gives "a|Name a|Title|Artist|Desc|art.png", and each
	 * track then adds "|title,path,description,trackType".
	 */
	private static String text(Playlist p) {
		StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.title + "|" + p.artist + "|" + p.description + "|" + p.artwork);
		for (AudioItem t : p.tracks) {
			s.append("|").append(t.title).append(",").append(t.path).append(",").append(t.description).append(",").append(t.trackType);
		}
		return s.toString();
	}

	/**
	 * Builds an explicit intent for the first manager class; the filename may be null, as the
	 * CANCEL test passes.
	 */
	private Intent action(String name, String filename) {
		return new Intent(getActionPrefix() + "action." + name, null, ctx, Audioplayer_1589924168_a4814e12a8_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename);
	}

	/**
	 * The prefix and class are parameters so that the same four resource array extras can drive
	 * either manager.
	 */
	private Intent expand(String prefix, Class<?> cls) {
		return new Intent(prefix + "action.EXPAND", null, ctx, cls)
				.putExtra(EXTRA_FILES_RES_ID, R.array.files).putExtra(EXTRA_TITLES_RES_ID, R.array.titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
	}

	/**
	 * The expected playlist takes the fixed metadata from playlist and only the array tracks, not
	 * the source's tracks, so both callers pass a source with no tracks.
	 */
	private void assertExpanded(Playlist source, Playlist p) {
		Playlist want = playlist(source.id);
		String[] files = ctx.getResources().getStringArray(R.array.files);
		for (int i = 0; i < files.length; i++) {
			// The four arrays are read in parallel by the index of files, so titles, descriptions
			// and track types must each be at least as long as files.
			want.tracks.add(new AudioItem(ctx.getResources().getStringArray(R.array.titles)[i], files[i],
					ctx.getResources().getStringArray(R.array.descriptions)[i], ctx.getResources().getStringArray(R.array.track_types)[i]));
		}
		// At least two tracks are required so that a check over several items can't pass on one
		// alone.
		assertTrue(files.length >= 2);
		assertEquals(text(want), text(p));
	}

	@Test
	public void loadMakesSavedPlaylistCurrent() throws Exception {
		Playlist p = playlist("load");
		p.tracks.add(new AudioItem("T", "http://localhost:8765/t.mp3", "D", "music"));
		new Playlist.PlaylistLoader(p).save(ctx, "load.json");
		listen(getActionPrefix());
		host.start(createLoadIntent(ctx, "load.json"));
		assertEquals("load", waitFor("PLAYLIST_LOADED").getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(text(p), text(getCurrentPlaylist()));
		// FRESH is the status the manager records after a successful load.
		assertEquals(PlaylistStatus.FRESH, readStatus(ctx));
	}

	@Test
	public void expandSavesAndLoadsBack() {
		Playlist source = playlist("exp");
		setCurrentPlaylist(source);
		listen(getActionPrefix());
		host.start(expand(getActionPrefix(), Audioplayer_1589924168_a4814e12a8_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, "exp.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		assertEquals("exp", waitFor("PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
		waitFor("PLAYLIST_SAVED");
		Playlist expanded = getCurrentPlaylist();
		assertExpanded(source, expanded);
		// Clearing the current playlist makes the playlist seen after the load below come only
		// from exp.json.
		setCurrentPlaylist(null);
		host.start(createLoadIntent(ctx, "exp.json"));
		waitFor("PLAYLIST_LOADED");
		assertEquals(text(expanded), text(getCurrentPlaylist()));
	}

	@Test
	public void saveWritesCurrentPlaylist() throws Exception {
		Playlist p = playlist("save");
		setCurrentPlaylist(p);
		listen(getActionPrefix());
		// Taken before the start, so the saved timestamp must lie between this and the time read
		// after loading.
		long before = System.currentTimeMillis();
		host.start(action("SAVE", "save.json"));
		assertEquals("save.json", waitFor("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
		assertEquals(PlaylistStatus.SAVED, readStatus(ctx));
		// The save is expected to leave no save.json.tmp file behind.
		assertFalse(ctx.getFileStreamPath("save.json.tmp").exists());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "save.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertEquals(text(p), text(loader.createPlaylist(ctx)));
	}

	@Test
	public void cancelStopsLoadOfLiveService() throws Exception {
		new Playlist.PlaylistLoader(playlist("cancel")).save(ctx, "cancel.json");
		setCurrentPlaylist(null);
		listen(getActionPrefix());
		// The cancel goes to the service first, and the load that follows is then expected to end
		// with CANCELLED_LOADING instead of loading.
		host.start(action("CANCEL", null));
		host.start(createLoadIntent(ctx, "cancel.json"));
		Intent error = waitFor("ERROR");
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA_STATUS));
		assertEquals("cancel.json", error.getStringExtra(EXTRA_FILENAME));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void loadFailures() throws Exception {
		try (OutputStream out = ctx.openFileOutput("stale.json", Context.MODE_PRIVATE)) {
			// A timestamp of 1000 ms since the epoch makes the file far older than the 60000 ms
			// limit given below, so the load reports STALE.
			out.write("{\"timestamp\":1000,\"id\":\"stale\",\"tracks\":[]}".getBytes("UTF-8"));
		}
		listen(getActionPrefix());
		host.start(createLoadIntent(ctx, "missing.json"));
		assertEquals("NOT_FOUND", waitFor("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
		// action is used instead of createLoadIntent here so that the max age extra can be added.
		host.start(action("LOAD", "stale.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
		assertEquals("STALE", waitFor("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
		// An empty filename is expected to give an ERROR broadcast, not PLAYLIST_NOT_LOADED like
		// the missing file above.
		host.start(createLoadIntent(ctx, ""));
		assertEquals("ERROR_LOADING", waitFor("ERROR").getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void expandAndSaveNeedAPlaylist() {
		setCurrentPlaylist(null);
		listen(getActionPrefix());
		host.start(expand(getActionPrefix(), Audioplayer_1589924168_a4814e12a8_PlaylistManager.class));
		assertEquals("ERROR_EXPANDING", waitFor("ERROR").getStringExtra(EXTRA_STATUS));
		host.start(action("SAVE", "none.json"));
		assertEquals("ERROR_SAVING", waitFor("ERROR").getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void otherManagerLoadsAndExpands() throws Exception {
		// The second manager's base name serves as the prefix both for listening and for its
		// EXPAND action.
		String prefix = Audioplayer_1589924167_50dbae3c73_PlaylistManager.getBaseName();
		Playlist p = playlist("other");
		new Playlist.PlaylistLoader(p).save(ctx, "other.json");
		listen(prefix);
		host.start(Audioplayer_1589924167_50dbae3c73_PlaylistManager.loadIntent(ctx, "other.json"));
		waitFor("PLAYLIST_LOADED");
		assertEquals(text(p), text(Audioplayer_1589924167_50dbae3c73_PlaylistManager.getCurrentPlaylist()));
		host.start(expand(prefix, Audioplayer_1589924167_50dbae3c73_PlaylistManager.class));
		// The id is read with the first class's EXTRA_PLAYLIST_ID key, so both managers are
		// expected to use the same key.
		assertEquals("other", waitFor("PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
		assertExpanded(p, Audioplayer_1589924167_50dbae3c73_PlaylistManager.getCurrentPlaylist());
	}
}
