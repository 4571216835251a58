/*
 * Reads the tags of a packaged asset for either kind of listener: each constructor passes its own
 * listener to TrackInfoLoader and null for the other, doInBackground hands the first descriptor to
 * readTags, and setDataSource points the retriever at the asset's byte range.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged asset, given as the AssetFileDescriptor that AssetManager.openFd
 * returns.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	public AssetTrackInfoTask(TrackInfoListener listener) {
		super(null, listener);
	}

	public AssetTrackInfoTask(TrackLoader.LoadListener listener) {
		super(listener, null);
	}

	@Override
	protected TrackInfo2 doInBackground(AssetFileDescriptor... files) {
		return readTags(files[0]);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		// The descriptor from openFd covers only part of a larger file, so the start offset and
		// length are needed to read just this asset.
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}
}
