package com.mivorio.dev378700.app435370;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist. (Starter: the services issue writes it whole.) */
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
