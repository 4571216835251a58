package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: its texts, its uri (a file name in the playlist's assets folder, or a
 * URL) and the kind of source it plays from. Artist, album and year stay empty until a track-info
 * task fills them from the sound's tags.
 */
public class AudioItem implements Parcelable {

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamState.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String title;
	public String description;
	public String uri;
	public String artist = "";
	public String album = "";
	public String year = "";
	public StreamState type;

	AudioItem(String title, String description, String uri, StreamState type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * An item with no uri, so that no track of a playlist counts as the same track.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamState.ASSET);
	}

	/**
	 * Null-safe form of isSameTrack: two nulls are not the same track.
	 */
	public static boolean areSameTrack(AudioItem first, AudioItem second) {
		return first != null && first.isSameTrack(second);
	}

	public boolean isAsset() {
		return type == StreamState.ASSET;
	}

	/**
	 * Only a remote sound file can be downloaded to the cache; a live stream never ends.
	 */
	public boolean isDownloadable() {
		return type == StreamState.REMOTE;
	}

	/**
	 * The uri is a URL worth sharing, not a file name packaged in the app.
	 */
	public boolean isRemote() {
		return type != StreamState.ASSET;
	}

	/**
	 * The same source: the same kind and a non-empty, equal uri.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type && uri.length() > 0 && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
