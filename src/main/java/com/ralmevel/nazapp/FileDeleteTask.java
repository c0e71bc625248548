/*
 * Deletes one file on a background thread and passes the outcome to its callback on the main
 * thread. Only the first path given to execute is used, and a missing file reports false.
 */
package com.ralmevel.nazapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports the result on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteTaskCallback {
		void onResult(boolean success);
	}

	private final DeleteTaskCallback callback;

	public FileDeleteTask(DeleteTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
