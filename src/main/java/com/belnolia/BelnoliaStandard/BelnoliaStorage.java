package com.belnolia.BelnoliaStandard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

/**
 * Reports the mounted storage to the listener (the context, when it is one): Start, Add for each
 * storage, End; again whenever a storage is mounted or removed, until BelnoliaStorageUnInit.
 */
public class BelnoliaStorage {
	private static final String TAG = "BelnoliaStorage";

	public static class StorageInfo {
		public String path;
	}

	private final Context mContext;
	private final BelnoliaStorageListener mListener;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "storage event " + intent.getAction());
			report();
		}
	};

	public BelnoliaStorage(Context context, String platform, int type) {
		mContext = context;
		mListener = context instanceof BelnoliaStorageListener ? (BelnoliaStorageListener) context : null;
		Log.i(TAG, "BelnoliaStorage " + platform + " type " + type);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		mContext.registerReceiver(mReceiver, filter);
		report();
	}

	private void report() {
		if (mListener == null) {
			return;
		}
		mListener.BelnoliaStorageDeviceStart();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		if (Build.VERSION.SDK_INT >= 30) {
			StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume volume : sm.getStorageVolumes()) {
				if (!volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
					add(volume.getDirectory().getAbsolutePath());
				}
			}
		}
		mListener.BelnoliaStorageDeviceEnd();
	}

	private void add(String path) {
		StorageInfo info = new StorageInfo();
		info.path = path;
		mListener.BelnoliaStorageDeviceAdd(info);
	}

	public void BelnoliaStorageUnInit(int type) {
		Log.i(TAG, "BelnoliaStorageUnInit type " + type);
		mContext.unregisterReceiver(mReceiver);
	}
}
