/*
 * Bare Android service that only logs its create, start, destroy and bind events at error level
 * and holds no state.
 */
package com.belnolia.mitone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class Monitor extends Service {

	private static final String LOG_TAG = "::Monitor";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(LOG_TAG, "Service created.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e(LOG_TAG, "Service started.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(LOG_TAG, "Service destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(LOG_TAG, "Service bind.");
		// Returning null means clients cannot bind; the service can only be started.
		return null;
	}

}
