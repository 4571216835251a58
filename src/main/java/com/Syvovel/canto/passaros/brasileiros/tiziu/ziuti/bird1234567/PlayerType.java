package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * How a track is played by default: streamed from its address, or downloaded to the cache first.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
