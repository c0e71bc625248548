package com.ralmevel.nazapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SKELETON: to be written.
 */
public class DownloadListener extends BroadcastReceiver {
	public interface Callback {
		void onTrackLoaded(TrackResult result);
		void onLoadResult(String result, int resultCode);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
