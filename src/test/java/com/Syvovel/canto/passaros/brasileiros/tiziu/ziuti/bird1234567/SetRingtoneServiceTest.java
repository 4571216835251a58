/*
 * Checks SetRingtoneService without a device. A MediaProvider registered under the MediaStore
 * authority records what the service inserts, and a receiver collects the service's result
 * broadcasts. Each test sends one asset track through setSound. The success test compares the
 * copied ringtone file with the asset, then checks the inserted row and the new default uri. The
 * failure test expects an ERROR broadcast and no default.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PKG = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567";
	private static final String FOLDER = "Audio203432/playlist_678891_341420_203432";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Result actions in arrival order, cut to their last segment, such as RINGTONE_SET.
	 */
	private final List<String> results = new ArrayList<>();
	private MediaProvider media;

	/**
	 * Stands in for the device's MediaStore: keeps the inserted rows and opens their files.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows in insert order. A row's id is its position plus one, so getType and openFile look
		 * it up at id - 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the new row count, so the first insert returns uri/1, which the success
			// test expects as the default ringtone uri.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Reports the MIME type the service stored with the row.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens, read-only, the file named in the row's DATA column, so readers of the
			// inserted uri get the copied file.
			return ParcelFileDescriptor.open(new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Registers the provider before each test so that MediaStore calls through the content
		// resolver reach it.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it; the success test uses it to
	 * compare whole files.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	private void setSound(String file, int type) {
		// Listens for both outcomes, success and error, so each test sees which one was sent.
		IntentFilter filter = new IntentFilter(PKG + ".SetRingtoneService.RINGTONE_SET");
		filter.addAction(PKG + ".SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps the text after the last dot; for example, PKG +
				// ".SetRingtoneService.ERROR" gives "ERROR".
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = FOLDER;
		// A one-track asset playlist whose folder is FOLDER, so the service looks for the sound at
		// FOLDER/file.
		Playlist playlist = builder.addTracks(new String[]{file}, new String[]{"Song"}, new String[]{""}, new String[]{"asset"}).build();
		// As a screen starts it.
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
		intent.putExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent runs directly on this thread. Idling the main looper afterwards delivers
		// the broadcasts it sent before results is read.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTheDefaultRingtoneToACopyOfTheTrack() throws Exception {
		setSound("first.wav", RingtoneManager.TYPE_RINGTONE);

		assertEquals("[RINGTONE_SET]", results.toString());
		// The copy keeps the asset's file name in the public Ringtones directory and must match
		// the asset byte for byte.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "first.wav");
		assertArrayEquals(read(context.getAssets().open(FOLDER + "/first.wav")), read(new FileInputStream(copy)));
		assertEquals(copy.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The default must point at the first inserted row.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingSoundBroadcastsErrorAndKeepsTheDefault() {
		setSound("absent.wav", RingtoneManager.TYPE_ALARM);

		assertEquals("[ERROR]", results.toString());
		// A failed set leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
