package com.ralmevel.nazapp;

import android.support.v7.app.AppCompatActivity;

/**
 * SKELETON: to be written.
 */
public class Audioplayer_1589924168_a4814e12a8 extends AppCompatActivity {
	String loadErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean infoDialogRequested;

	static void access$3300(Audioplayer_1589924168_a4814e12a8 activity, AudioItem item, TrackResult result) {
	}

	static void access$5300(Audioplayer_1589924168_a4814e12a8 activity) {
	}

	static void access$5100(Audioplayer_1589924168_a4814e12a8 activity) {
	}

	static void access$5500(Audioplayer_1589924168_a4814e12a8 activity) {
	}
}
