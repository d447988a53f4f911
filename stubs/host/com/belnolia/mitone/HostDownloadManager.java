/*
 * Stand-in for the phone's download manager, on Robolectric's: a request's total size is unknown (-1)
 * until it is fetched, and its cursor answers the sizes through getInt as through getLong, as a
 * phone's does. MusictsuHost numbers the downloads from 1 and fetches them. Named in
 * robolectric.properties.
 */
package com.belnolia.mitone;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		Shadows.shadowOf(request).setTotalSize(-1);
		return id;
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public int getInt(int column) {
				return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
			}
		};
	}
}
