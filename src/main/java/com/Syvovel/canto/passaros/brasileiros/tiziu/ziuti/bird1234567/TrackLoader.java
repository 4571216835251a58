package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the SHOUTcast-style status page /7.html on the stream's
 * server, whose body holds "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle".
 */
public class TrackLoader extends TrackInfoLoader<String> {

	/** The page could not be fetched. */
	private static final int ERROR_CONNECTION = -1;
	/** The page does not hold the seven fields. */
	private static final int ERROR_PAGE = -3;

	/**
	 * Receives the result on the main thread. On failure onError gets the stream url and the code,
	 * then onLoaded gets null.
	 */
	public interface LoadListener {

		void onLoaded(TrackInfo2 info);

		void onError(String url, int code);
	}

	private String url;
	private int errorCode;

	public TrackLoader(LoadListener listener) {
		super(listener, null);
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		url = urls[0];
		StringBuilder page = new StringBuilder();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The server sends its stream instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		// The song title is last and may hold commas.
		String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
		if (fields.length < 7) {
			errorCode = ERROR_PAGE;
			return null;
		}
		TrackInfo2 info = new TrackInfo2();
		try {
			info.currentListeners = Integer.parseInt(fields[0]);
			info.online = Integer.parseInt(fields[1]);
			info.peakListeners = Integer.parseInt(fields[2]);
			info.maxListeners = Integer.parseInt(fields[3]);
			info.uniqueListeners = Integer.parseInt(fields[4]);
			info.bitrate = Integer.parseInt(fields[5]);
		} catch (NumberFormatException e) {
			errorCode = ERROR_PAGE;
			return null;
		}
		info.title = fields[6];
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (errorCode != 0) {
			loadListener.onError(url, errorCode);
		}
		super.onPostExecute(info);
	}
}
