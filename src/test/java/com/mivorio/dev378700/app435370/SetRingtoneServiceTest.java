/*
 * Tests a service that copies a playlist track into the system's ringtone settings. Each test
 * starts the service with an intent naming a track, a folder and a ringtone type, then checks
 * which local broadcasts the service sends back. The helper registers its receiver before the
 * service runs so that no reply is missed. It then idles the main looper so queued broadcasts are
 * delivered before the collected list is returned.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev378700.app435370.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	private List<String> setSound(int track, int type, String folder) {
		final List<String> answers = new ArrayList<>();
		// Both reply actions are listened for, so a test can assert that exactly one of them
		// arrived and that the other did not.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action suffix is kept, so a full action ending in ".RINGTONE_SET" is
				// recorded as "RINGTONE_SET".
				answers.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);

		Playlist list = AudioServiceTest.playlist(app);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", list.getItem(track));
		// A null folder falls back to the playlist's own folder. A non-null one overrides it,
		// which lets the error test point at a folder with nothing to read.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder != null ? folder : list.folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly, so the service's work finishes on the test thread
		// before the looper is idled.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	@Test
	public void setsAnAssetTrackAsTheAlarm() throws Exception {
		assertEquals(List.of("RINGTONE_SET"), setSound(0, RingtoneManager.TYPE_ALARM, null));
		// The new alarm URI must open to a copy whose bytes equal the asset file behind track 0.
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		try (InputStream copy = app.getContentResolver().openInputStream(alarm);
				InputStream asset = app.getAssets().open("Audio55307/playlist_1/track1.wav")) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void refusesATrackItCannotRead() {
		assertEquals(List.of("ERROR"), setSound(0, RingtoneManager.TYPE_RINGTONE, "Audio55307/no_such_folder"));
	}
}
