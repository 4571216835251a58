package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track-info tasks: the screens keep the running one in a field of this
 * type to cancel it. The result goes to the task's listener on the main thread; a cancelled task
 * calls no listener.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo2> {

	final TrackLoader.LoadListener loadListener;
	private final TrackInfoListener infoListener;

	TrackInfoLoader(TrackLoader.LoadListener loadListener, TrackInfoListener infoListener) {
		this.loadListener = loadListener;
		this.infoListener = infoListener;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (loadListener != null) {
			loadListener.onLoaded(info);
		} else {
			infoListener.onTrackInfo(info);
		}
	}

	/**
	 * Reads title, artist, album, year and genre of the source the tag task hands the retriever;
	 * null when the source cannot be read.
	 */
	TrackInfo2 readTags(P source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, source);
			TrackInfo2 info = new TrackInfo2();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return info;
		} catch (RuntimeException e) {
			// The retriever cannot read this source.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	/** Hands the retriever the source; the tag tasks override it. */
	void setDataSource(MediaMetadataRetriever retriever, P source) {
		throw new UnsupportedOperationException();
	}
}
