/*
 * Stand-in for the phone's download manager, on Robolectric's: its cursor answers the sizes through
 * getInt as through getLong, as a phone's does. MusictsuHost numbers the downloads from 1 and
 * fetches them. Named in robolectric.properties.
 */
package com.belnolia.mitone;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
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
