package com.ralmevel.nazapp;

import android.os.AsyncTask;

/**
 * SKELETON: to be written.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteTaskCallback {
		void onResult(boolean success);
	}

	public FileDeleteTask(DeleteTaskCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
