package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one playlist screen, built from its four track arrays (files, titles,
 * descriptions, types), with the current index (-1 for none), the shuffle order and the repeat
 * mode that next and previous follow. A screen and AudioService share one instance.
 */
public class Playlist {

	/**
	 * The type value of an entry that expands into the tracks of a podcast feed.
	 */
	private static final String FEED = "feed";

	private static final int TIMEOUT_MILLIS = 15000;

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistLoadMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is the user's next, AUTOMATIC the move at the end of a track, which repeats a track
	 * under ONE_TRACK.
	 */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	public String id;
	public String folder;
	public PlaylistLoadMode loadMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public String className;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * Item indexes in shuffled order, followed while shuffleMode is SHUFFLE.
	 */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * Expandable when any entry of the types array is a feed.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (FEED.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * An index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. Past the last one it wraps to the first unless the
	 * repeat mode is OFF, which keeps the last; with no current track it starts at the first.
	 */
	public void advance(AdvanceMode mode) {
		if (items.isEmpty() || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		if (position == items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last unless the
	 * repeat mode is OFF; with no current track it starts at the first.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * Draws a new shuffle order.
	 */
	public void shuffle() {
		Collections.shuffle(order);
	}

	/**
	 * The same playlist: the same id and the same tracks in the same places, as a copy of it
	 * loaded from its file is.
	 */
	public boolean isSameAs(Playlist other) {
		if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	private int positionOf(int index) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject()
					.put("title", item.title)
					.put("description", item.description)
					.put("uri", item.uri)
					.put("type", item.type.name())
					.put("artist", item.artist)
					.put("album", item.album)
					.put("year", item.year));
		}
		return new JSONObject()
				.put("id", id)
				.put("folder", folder)
				.put("loadMode", loadMode.name())
				.put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name())
				.put("className", className)
				.put("playbackState", playbackState.name())
				.put("currentIndex", currentIndex)
				.put("order", new JSONArray(order))
				.put("items", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
					track.getString("uri"), StreamState.valueOf(track.getString("type")));
			item.artist = track.getString("artist");
			item.album = track.getString("album");
			item.year = track.getString("year");
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.id = json.optString("id", null);
		playlist.folder = json.optString("folder", null);
		playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.className = json.optString("className", null);
		playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray order = json.getJSONArray("order");
		for (int i = 0; i < order.length(); i++) {
			playlist.order.set(i, order.getInt(i));
		}
		return playlist;
	}

	/**
	 * Builds a playlist from the four track arrays. A screen sets key (the playlist's id and
	 * assets folder) and adds its resources; a playlist manager starts from the stub playlist's id
	 * and folder and expands its feed entries, which fetches each feed (over HTTP, or from the
	 * assets folder) and adds one track per item enclosure. cancel() may come from another thread.
	 */
	public static class PlaylistBuilder {

		public String key;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;

		private final Context context;
		private String folder;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean built;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			this.context = context.getApplicationContext();
		}

		public PlaylistBuilder(Context context, String id, String folder) {
			this(context);
			this.key = id;
			this.folder = folder;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry, index for index, and in place of a feed entry the tracks of
		 * its feed. A feed that cannot be read adds nothing, as with no network; the rest stays.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (FEED.equals(types[i])) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], StreamState.valueOf(types[i].toUpperCase(Locale.US))));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private void addFeed(String file) {
			InputStream in = null;
			try {
				if (file.startsWith("http")) {
					connection = (HttpURLConnection) new URL(file).openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					in = connection.getInputStream();
				} else {
					in = context.getAssets().open(getFolder() + "/" + file);
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String title = null;
				String description = null;
				String url = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(parser.getName())) {
							inItem = true;
							title = "";
							description = "";
							url = null;
						} else if (inItem && "title".equals(parser.getName())) {
							title = parser.nextText();
						} else if (inItem && "description".equals(parser.getName())) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(parser.getName())) {
							url = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						if (url != null) {
							items.add(new AudioItem(title, description, url, url.startsWith("http") ? StreamState.REMOTE : StreamState.ASSET));
						}
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}

		private String getFolder() {
			return folder != null ? folder : key;
		}

		public Playlist build() {
			built = true;
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = key;
			playlist.folder = getFolder();
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * Stops an expansion: no further entry or feed item is added, and a feed being fetched is
		 * cut off.
		 */
		public void cancel() {
			cancelled = true;
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !built && !running;
		}
	}

	/**
	 * Writes a playlist to, and reads it from, a JSON file in the app's private files. The file's
	 * time is its last modification. A load is stopped between lines when cancelMode is set to
	 * CANCEL from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderCancelMode {
			NONE,
			CANCEL
		}

		public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
		/**
		 * Last modification of the loaded file, in epoch milliseconds.
		 */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;
		private boolean failed;
		private volatile boolean started;
		private volatile boolean running;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that holds no
		 * playlist counts as failed.
		 */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				StringBuilder text = new StringBuilder();
				try {
					timestamp = context.getFileStreamPath(filename).lastModified();
					String line;
					while (!isCancelled() && (line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				if (!isCancelled()) {
					try {
						json = new JSONObject(text.toString());
					} catch (JSONException e) {
						failed = true;
					}
				}
			} finally {
				running = false;
			}
		}

		/**
		 * The playlist the loaded file holds.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				return fromJson(json);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				byte[] text = playlist.toJson().toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == LoaderCancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started;
		}
	}
}
