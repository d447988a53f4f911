package com.belnolia.mitone;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Media players by index: add returns the index of the new player, and indexes stay the same when
 * a player is removed.
 */
public class JMediaPlayer {
	private static final String TAG = "JMediaPlayer";
	private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

	public int add(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			Log.e(TAG, "can not open " + path, e);
		}
		players.add(player);
		return players.size() - 1;
	}

	public MediaPlayer getPlayer(int id) {
		return id >= 0 && id < players.size() ? players.get(id) : null;
	}

	public void play(int id) {
		MediaPlayer player = getPlayer(id);
		if (player != null) {
			try {
				player.seekTo(0);
				player.start();
			} catch (IllegalStateException e) {
				Log.e(TAG, "can not play " + id, e);
			}
		}
	}

	public void stop(int id) {
		MediaPlayer player = getPlayer(id);
		if (player != null && player.isPlaying()) {
			player.pause();
			player.seekTo(0);
		}
	}

	public void removePlayer(int id) {
		MediaPlayer player = getPlayer(id);
		if (player != null) {
			player.release();
			players.set(id, null);
		}
	}
}
