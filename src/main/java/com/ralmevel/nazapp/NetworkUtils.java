/*
 * Answers whether a network is connected now, without needing a Context from the caller.
 */
package com.ralmevel.nazapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection now, from Android's connectivity state.
 */
final class NetworkUtils {
	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so the result is false; a network
		// that is present but not connected also gives false.
		return info != null && info.isConnected();
	}

	// The callers hand no Context, so this takes the process's Application from the framework,
	// ActivityThread.currentApplication(), which is not in the SDK and is reached by reflection.
	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			// Any reflection failure becomes an unchecked exception, so isAvailable throws rather
			// than returning false.
			throw new IllegalStateException(e);
		}
	}
}
