/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. It checks downloads,
 * cancels, deletes, eviction and errors, as well as the saving, loading, switching and merging of
 * cache files. Each test starts the service through Host, sends it action intents, and waits for
 * the local broadcasts it sends back, which the receiver collects into got. find and await search
 * that list by action and by a substring of any extra. The server's answer depends only on the
 * request path.
 */
package com.ralmevel.nazapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the service's intent names: actions are A plus "action." plus the name, and
	 * broadcasts are A plus "broadcast." plus the name.
	 */
	private static final String A = "com.ralmevel.nazapp.AudioCache.";
	/**
	 * Prefix of every extra key; for example, the download URL travels under X plus "FROM_URI".
	 */
	private static final String X = "com.ralmevel.nazapp.extra.";
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();
	@Rule
	public final Host host = new Host();
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private HttpServer server;
	private AudioCacheService svc;
	private String tmp;

	@Before
	public void setUp() throws IOException {
		tmp = System.getProperty("java.io.tmpdir");
		// Temporary files made during the test land in the rule's folder, which JUnit deletes
		// afterwards; tearDown restores the saved value.
		System.setProperty("java.io.tmpdir", dir.getRoot().getPath());
		// Port 0 asks the system for a free port, and url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(A + "broadcast." + action);
		}
		// A filter with a category still matches broadcasts that carry none, and also admits those
		// sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
		// The service is created once, here; later host.start calls for the same class go to this
		// instance, so svc sees every action.
		svc = host.start(intent("START", "", ""));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmp);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		try (OutputStream out = exchange.getResponseBody()) {
			// The response depends only on the path: a 404 with no body, a slow stream, a 400 KiB
			// body, or the path's own bytes.
			if (path.equals("/missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (path.equals("/slow.mp3")) {
				// A length of 0 makes the body chunked: 500 chunks of 1 KiB sent 20 ms apart take
				// about ten seconds, long enough to cancel midway.
				exchange.sendResponseHeaders(200, 0);
				for (int i = 0; i < 500; i++) {
					out.write(new byte[1024]);
					out.flush();
					LockSupport.parkNanos(20000000);
				}
			} else if (path.startsWith("/big")) {
				// Every big* URL returns 400 KiB of zeros, so big1.mp3 to big3.mp3 give 1200 KiB
				// together.
				exchange.sendResponseHeaders(200, 400 * 1024);
				out.write(new byte[400 * 1024]);
			} else {
				// Other paths echo themselves: /a.mp3 returns the six bytes "/a.mp3", which
				// download() compares with the saved file; .html paths get the same kind of body
				// with a text/html type.
				exchange.sendResponseHeaders(200, path.length());
				out.write(path.getBytes());
			}
		}
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent intent(String action, String extra, String value) {
		return new Intent(A + "action." + action, null, ctx, AudioCacheService.class).putExtra(X + extra, value);
	}

	private Intent find(String action, String value) {
		for (Intent intent : got) {
			if (intent.getAction().equals(A + "broadcast." + action)) {
				for (String key : intent.getExtras().keySet()) {
					// Any extra containing value counts, so an empty value matches the first
					// broadcast of that action that has any extra.
					if (intent.getStringExtra(key).contains(value)) {
						return intent;
					}
				}
			}
		}
		return null;
	}

	private Intent await(String action, String value) {
		// Polls got through Host until a match arrives or ten seconds pass, then returns that
		// match.
		host.await(action + " " + value, () -> find(action, value) != null);
		return find(action, value);
	}

	private void download(String... urls) throws IOException {
		// All downloads are requested before any is awaited, so they can run at the same time.
		for (String u : urls) {
			host.start(intent("DOWNLOAD", "FROM_URI", u));
		}
		for (String u : urls) {
			File file = new File(await("DOWNLOADED", u).getStringExtra(X + "TO_PATH"));
			assertArrayEquals(new URL(u).getPath().getBytes(), Files.readAllBytes(file.toPath()));
			assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(u).status);
		}
	}

	@Test
	public void downloadsTwoUrlsThenFindsOneInCache() throws IOException {
		download(url("a.mp3"), url("b.mp3"));
		host.start(intent("DOWNLOAD", "FROM_URI", url("a.mp3")));
		await("ALREADY_IN_CACHE", url("a.mp3"));
		// The repeated request gets ALREADY_IN_CACHE, and the service ends with no foreground
		// notification.
		assertNull(shadowOf(svc).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsRunningDownloadAndRemovesPartialFile() {
		String u = url("slow.mp3");
		host.start(intent("DOWNLOAD", "FROM_URI", u));
		File file = new File(svc.getFilePath(u));
		// Waits until bytes have reached the file, so the cancel hits a download in progress
		// rather than a queued one.
		host.await("partial file", () -> file.length() > 0);
		svc.cancelDownload(u);
		host.await("cancelled", () -> svc.getCacheItem(u).status == CacheItem.Status.CANCELLED);
		assertFalse(file.exists());
	}

	@Test
	public void deleteRemovesFile() throws IOException {
		String u = url("d.mp3");
		download(u);
		File file = new File(svc.getFilePath(u));
		host.start(intent("DELETE", "FROM_URI", u));
		await("DELETED", u);
		assertFalse(file.exists());
		assertFalse(svc.hasFile(u));
	}

	@Test
	public void savedCacheLoadsBackIntoFreshMap() throws IOException {
		String u = url("s.mp3");
		download(u);
		host.start(intent("SAVE_CACHE", "FILENAME", "saved1"));
		await("SAVED", "saved1");
		AudioCacheMap saved = AudioCacheService.getCacheMap("saved1");
		host.start(intent("LOAD_CACHE", "FILENAME", "saved1"));
		// The comparison is by identity: the load must have put a new map under saved1, not left
		// the saved one in place.
		host.await("loaded", () -> AudioCacheService.getCacheMap("saved1") != saved);
		CacheItem item = AudioCacheService.getCacheMap("saved1").getItem(u);
		assertEquals(svc.getFilePath(u), item.filePath);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
	}

	@Test
	public void switchFileKeepsItemsPerFile() {
		String u = url("w.mp3");
		svc.switchFile("switch1");
		svc.setItemStatus(u, CacheItem.Status.QUEUED);
		svc.switchFile("switch2");
		// switchFile replaces the current items with those of the named file, so the item added
		// under switch1 is absent under switch2.
		assertFalse(svc.hasItem(u));
		// Leaving switch1 saves it, which the SAVED broadcast and the file on disk confirm;
		// switching back brings the item back.
		await("SAVED", "switch1");
		assertTrue(ctx.getFileStreamPath("switch1").exists());
		svc.switchFile("switch1");
		assertTrue(svc.hasItem(u));
	}

	@Test
	public void loadAndMergeTakesOldItemsAndDeletesOldFile() throws Exception {
		String u = url("old.mp3");
		// The old map is built and written to old1 directly, without going through the service.
		AudioCacheMap old = new AudioCacheMap(1024, null);
		old.setStatus(u, CacheItem.Status.DOWNLOADED);
		old.write(ctx.getFileStreamPath("old1"));
		svc.loadAndMerge("old1");
		await("LOADED", "old1");
		host.await("old file deleted", () -> !ctx.getFileStreamPath("old1").exists());
		assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(u).status);
		// Merging also records notfound_old1 as true in the service's shared preferences.
		assertTrue(ctx.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old1", false));
		// A delete callback that is told false broadcasts ERROR, with the unable_to_delete_file
		// string for that path as its message.
		new AudioCacheServiceDeleteCallback(svc, "/gone").onResult(false);
		assertEquals(ctx.getString(R.string.unable_to_delete_file, "/gone"),
				await("ERROR", "/gone").getStringExtra(X + "ERROR_MESSAGE"));
	}

	@Test
	public void downloadForEarlierFileGoesThroughUpdater() {
		String u = url("n.mp3");
		svc.switchFile("first1");
		// Waits for the ERROR broadcast that follows switching to first1, so it cannot be confused
		// with a later one from the download.
		await("ERROR", "");
		host.start(intent("DOWNLOAD", "FROM_URI", u));
		// Switching before the download completes leaves the result owed to first1: an
		// AudioCacheUpdater started by the service records the file in first1's map, and second1
		// never gets the item.
		svc.switchFile("second1");
		await("DOWNLOADED", u);
		assertNotNull(host.get(AudioCacheUpdater.class));
		assertTrue(AudioCacheService.getCacheMap("first1").hasFile(u));
		assertFalse(svc.hasItem(u));
	}

	@Test
	public void evictsLeastRecentlyUsedPastMaxSize() {
		String a = url("big1.mp3"), b = url("big2.mp3"), c = url("big3.mp3");
		for (String u : new String[] {a, b, c}) {
			host.start(intent("DOWNLOAD", "FROM_URI", u));
			await("DOWNLOADED", u);
		}
		// Each download completes before the next one starts; the test expects the first, least
		// recently used, to be deleted while the other two stay.
		File file = new File(svc.getFilePath(a));
		await("DELETED", a);
		assertFalse(file.exists());
		assertFalse(svc.hasFile(a));
		assertTrue(svc.hasFile(b) && svc.hasFile(c));
	}

	@Test
	public void notFoundAndHtmlEndInError() {
		// A 404 status and a text/html body both end in ERROR, with no file left at the item's
		// path.
		for (String name : new String[] {"missing.mp3", "page.html"}) {
			String u = url(name);
			host.start(intent("DOWNLOAD", "FROM_URI", u));
			await("ERROR", u);
			assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(u).status);
			assertFalse(new File(svc.getFilePath(u)).exists());
		}
	}

	@Test
	public void noNetworkRefusesDownload() {
		// With no active network, requestDownload returns false and no foreground notification is
		// shown.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(svc.requestDownload(url("x.mp3"), false, false, null));
		assertNull(shadowOf(svc).getLastForegroundNotification());
	}

	@Test
	public void missingCacheFileGivesError() {
		// nofile1 was never saved, and loading it must broadcast ERROR.
		host.start(intent("LOAD_CACHE", "FILENAME", "nofile1"));
		await("ERROR", "");
	}
}
