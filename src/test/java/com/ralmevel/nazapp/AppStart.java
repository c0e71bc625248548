/*
 * Opens the player screen under Robolectric the way a launch would and waits until its track list
 * is filled and the playlist manager has finished saving or expanding. It then prints the listed
 * titles and writes a PNG of the whole window to target/player-screen.png.
 */
package com.ralmevel.nazapp;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): Robolectric hosts the launcher activity; the host's part only.
 * First `java stubs/AudioServer.java <folder> &`, then `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host();
		// Every track reports a 180000 ms duration and no preparation delay, so the shadow player
		// can prepare any of them.
		ShadowMediaPlayer.setMediaInfoProvider(track -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Audioplayer_1589924168_a4814e12a8 activity = host.showPlayer();
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		// Waits both for titles and for the playlist manager to finish, so the printed list and
		// the picture show the settled state.
		host.await("the track list", () -> tracks.getChildCount() > 0
				&& !Audioplayer_1589924168_a4814e12a8_PlaylistManager.isSavingOrExpanding(app));

		for (int i = 0; i < tracks.getChildCount(); i++) {
			System.out.println("track: " + ((TextView) tracks.getChildAt(i)).getText());
		}
		View screen = activity.getWindow().getDecorView();
		// The class's native graphics mode makes draw render real pixels into this ARGB_8888
		// bitmap, which is the size of the decor view.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/player-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
