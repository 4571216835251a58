package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * The tags of a sound file, as the tag tasks read them with MediaMetadataRetriever. A tag the file
 * lacks is null.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}
