/*
 * Drives the player screen against a local HTTP server bound to the port of the app's first track
 * URL. It checks the playlist's first and second start, tapping to download and play,
 * long-pressing for tags, and failed or cancelled downloads. Each test begins with start, which
 * seeds an empty cache map and waits for the three titles; play and info wrap a click or long
 * press with the waits they need. The status and gate fields let a test choose a 404 or hold a
 * response open after its first four bytes.
 */
package com.ralmevel.nazapp;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * The body is not real audio; the shadow player only needs the duration that play registers.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	private final Application ctx = RuntimeEnvironment.getApplication();
	@Rule
	public final Host host = new Host();
	private HttpServer server;
	/**
	 * Read by the handler on every request, so a test changes it between taps.
	 */
	private int status = 200;
	/**
	 * A count of 0 lets the handler write the whole body at once; a test swaps in a latch of 1 to
	 * hold a response after four bytes until it counts down.
	 */
	private CountDownLatch gate = new CountDownLatch(0);
	private AudioCacheService cache;

	@Before
	public void serve() throws Exception {
		// Binds to the port of the first track URL; the tests also fetch tracks 1 and 2 from this
		// server, so they share that host and port.
		server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url(0)).getPort()), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Only a 200 gets a body length; any other status is sent with -1, meaning no body.
			exchange.sendResponseHeaders(status, status == 200 ? AUDIO.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, 4);
				out.flush();
				// The wait lasts at most five seconds, so a gate that is never opened cannot hold
				// the handler forever.
				gate.await(5, TimeUnit.SECONDS);
				out.write(AUDIO, 4, AUDIO.length - 4);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
	}

	@After
	public void stop() {
		// Opens any held gate first, so a handler still waiting can finish before the server
		// stops.
		gate.countDown();
		server.stop(0);
	}

	private String url(int track) {
		return ctx.getResources().getStringArray(R.array.files)[track];
	}

	private String path(int track) {
		// The map is used only to compute where the track's download goes; deleting that file
		// makes the track uncached before a tap.
		String path = new AudioCacheMap(0, null).createFilePath(url(track));
		new File(path).delete();
		return path;
	}

	private Audioplayer_1589924168_a4814e12a8 start() {
		// Puts a fresh empty cache map under the screen's cache file name before the screen
		// starts.
		AudioCacheService.putCacheMap(Audioplayer_1589924168_a4814e12a8.CACHE_FILENAME, new AudioCacheMap(1024, null));
		Audioplayer_1589924168_a4814e12a8 activity = host.showPlayer();
		cache = host.get(AudioCacheService.class);
		host.await("track list", () -> titles(activity).size() == 3);
		return activity;
	}

	private static RecyclerView grid(Audioplayer_1589924168_a4814e12a8 activity) {
		return activity.findViewById(R.id.tracks);
	}

	private static List<String> titles(Audioplayer_1589924168_a4814e12a8 activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid(activity).getChildCount(); i++) {
			titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private String play(Audioplayer_1589924168_a4814e12a8 activity, int track) {
		String path = path(track);
		// Gives the shadow player a 1000 ms duration for the downloaded path, which it needs in
		// order to prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		grid(activity).getChildAt(track).performClick();
		// AudioService exists only once the tap has led to its start, so the wait checks the
		// service, then its player, then playback.
		host.await("playing", () -> host.get(AudioService.class) != null && host.get(AudioService.class).player != null
				&& host.get(AudioService.class).player.isPlaying());
		return path;
	}

	private void press(Audioplayer_1589924168_a4814e12a8 activity, int track) {
		// Cleared first, so the following await sees only the result of this press.
		activity.infoDialogRequested = false;
		grid(activity).getChildAt(track).performLongClick();
	}

	private Dialog info(Audioplayer_1589924168_a4814e12a8 activity, int track) {
		press(activity, track);
		host.await("info", () -> activity.infoDialogRequested);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsExpandedPlaylistOnFirstStartThenSavedOne() {
		List<String> titles = Arrays.asList(ctx.getResources().getStringArray(R.array.titles));
		assertEquals(titles, titles(start()));
		// Waits until the expanded playlist is saved, then clears the current playlist so the
		// second start has to read it back, and expects FRESH afterwards.
		host.await("saved", () -> Audioplayer_1589924168_a4814e12a8_PlaylistManager.readStatus(ctx) == PlaylistStatus.SAVED);
		Audioplayer_1589924168_a4814e12a8_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(titles, titles(start()));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1589924168_a4814e12a8_PlaylistManager.readStatus(ctx));
	}

	@Test
	public void tapDownloadsTrackAndPlaysIt() throws Exception {
		// The file at the track's cache path must hold exactly the bytes the server sent.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(play(start(), 1)).toPath()));
	}

	@Test
	public void longPressShowsTrackInfo() {
		Audioplayer_1589924168_a4814e12a8 activity = start();
		Dialog dialog = info(activity, 2);
		assertTrue(dialog.isShowing());
		// Track 2's dialog shows its title with empty artist, album and genre, matching
		// TrackInfo's empty string for a missing tag.
		assertEquals(Arrays.asList(titles(activity).get(2), "", "", ""), Arrays.asList(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre));

		String path = play(activity, 0);
		// Makes reading the tags of the played file throw, which must give a toast and no dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
		press(activity, 0);
		host.await("no info", () -> ctx.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.infoDialogRequested);

		ShadowMediaMetadataRetriever.reset();
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Naz");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Sessions");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Jazz");
		dialog = info(activity, 0);
		// infoPath shows the track's URL, not its local file path.
		assertEquals(Arrays.asList("Naz", "Sessions", "Jazz", url(0)), Arrays.asList(activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoPath));
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Artist: Naz"));
	}

	@Test
	public void failedOrCancelledDownloadKeepsMessage() {
		Audioplayer_1589924168_a4814e12a8 activity = start();
		// Every request now gets a 404, and deleting the cached file makes the tap start a
		// download.
		status = 404;
		path(2);
		grid(activity).getChildAt(2).performClick();
		host.await("error", () -> activity.loadErrorMessage != null);
		// The message names both the URL and the status code, and the latest toast contains it.
		assertTrue(activity.loadErrorMessage, activity.loadErrorMessage.contains(url(2)) && activity.loadErrorMessage.contains("404"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.loadErrorMessage));

		status = 200;
		// The gate holds the next response after four bytes, so the cancel lands while the
		// download is still running.
		gate = new CountDownLatch(1);
		path(1);
		grid(activity).getChildAt(1).performClick();
		cache.cancelDownload(url(1));
		// Runs the service starts queued by the tap and the cancel before the gate opens.
		host.runStarted();
		gate.countDown();
		// After the cancel the message is the URL itself, and AudioService is never started.
		host.await("cancel", () -> url(1).equals(activity.loadErrorMessage));
		assertNull(host.get(AudioService.class));
	}
}
