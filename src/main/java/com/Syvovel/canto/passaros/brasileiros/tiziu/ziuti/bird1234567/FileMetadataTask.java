package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a local file, given by its path, or of a remote file, given by its http(s) URL.
 */
public class FileMetadataTask extends TrackInfoLoader<String> {

	public FileMetadataTask(TrackInfoListener listener) {
		super(null, listener);
	}

	public FileMetadataTask(TrackLoader.LoadListener listener) {
		super(listener, null);
	}

	@Override
	protected TrackInfo2 doInBackground(String... uris) {
		return readTags(uris[0]);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		// Older Android versions read only local paths through the one-argument form.
		if (URLUtil.isNetworkUrl(uri)) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}
