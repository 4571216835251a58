/*
 * Receives one request intent at a time on the IntentService's worker thread. Each request runs
 * copy, then addToMediaStore, then RingtoneManager. The copy's File and the MediaStore Uri are
 * passed straight from one step to the next, and nothing is kept between requests. The broadcast
 * action is fixed as ERROR until the new default has been set.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its sound to the shared
 * storage's folder for that type, adds the copy to the MediaStore, sets it with RingtoneManager
 * and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR";

	/**
	 * Used for both the connect and the read timeout: 15000 ms, so a server that stalls for 15
	 * seconds raises SocketTimeoutException, an IOException, and the request ends with ERROR.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// An intent without a type is treated as a ringtone request.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR so that every path that does not reach the setActualDefaultRingtoneUri
		// call, whether an IOException or a null Uri, still sends a broadcast.
		String result = BROADCAST_ERROR;
		try {
			File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			Uri uri = addToMediaStore(file, item.title, type);
			// A null Uri means the MediaStore insert gave no row, so the default is left as it was
			// and ERROR goes out.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A broadcast carrying a category reaches only receivers whose filter lists that category,
		// so listeners must declare CATEGORY_DEFAULT.
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies the asset folder/uri, or the file at the uri's URL, into the public folder for the
	 * type, under the uri's last name.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm, including unknown values, goes to the
		// Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs is tried only when the folder is missing; failing to create it becomes an
		// IOException and so an ERROR broadcast.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.uri);
		} else {
			// A non-asset uri must be a full URL, since new URL rejects relative text with
			// MalformedURLException, which is an IOException.
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			in = connection.getInputStream();
		}
		// The nested finally blocks close the input even when the output file cannot be opened,
		// and they close the output before the input.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end; a short read fills only part of the buffer, so only
				// count bytes are written.
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Updates any earlier row for the same file, so a sound set twice is listed once.
	 */
	private Uri addToMediaStore(File file, String title, int type) {
		// The absolute path is both the DATA value stored and the key used to find an earlier row.
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// guessContentTypeFromName returns null for an unknown extension, so the generic audio
		// type is stored instead.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Exactly one of the three flags is true for the three standard types; any other type
		// value leaves all three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
		// A null cursor is treated as no earlier row and falls through to insert.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Only the first match is used; column 0 is _ID because it is the only
					// projected column.
					Uri existing = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
					getContentResolver().update(existing, values, null, null);
					return existing;
				}
			} finally {
				cursor.close();
			}
		}
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
