package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Receives the tags an AssetTrackInfoTask or FileMetadataTask read, on the main thread; null when
 * the file could not be read.
 */
public interface TrackInfoListener {

	void onTrackInfo(TrackInfo info);
}
