/*
 * Keeps each track's cache entry in a HashMap guarded by the map's own lock. Setters create
 * entries on demand, while getters fall back to CacheItem.empty(), so a lookup never adds an
 * entry. The Parcel form (CREATOR, writeToParcel) and the stream form (read, write) carry the same
 * fields in the same order. The status listener is called outside the lock.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: a map from a track's URL to its CacheItem. It travels between the cache
 * services as a Parcelable and is stored in a file by AudioCacheSaver; the files themselves go to
 * the app's own folder on the shared storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The leading count says how many entries follow, and a count of zero or less gives an
            // empty map. Each entry is read in writeToParcel's order: URL, state name, complete as
            // a 0/1 int, size, path.
            for (int i = in.readInt(); i > 0; i--) {
                // If a URL repeats, both entries land on the same CacheItem and the later values
                // win.
                CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                item.size = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    // The entry for filename, added when missing
    private CacheItem item(String filename) {
        // This helper takes no lock itself. The setters call it while holding the lock, and
        // CREATOR and read call it on a map no one else has yet.
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // A missing URL yields CacheItem.empty() rather than null, so isCached, getStatus, getPath
        // and getSource need no entry.
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567/files/audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(String filename, int size) {
        item(filename).size = size;
    }

    @Override
    public void setItem(String filename, int size, CacheItem.CacheState status) {
        // Size is set first, then status, each under its own hold of the lock. Only the status
        // change reaches the listener.
        setSize(filename, size);
        setStatus(filename, status);
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheState status) {
        CacheListener listener;
        // The listener is copied under the lock and called after it is released, so the callback
        // never runs while holding this map's lock.
        synchronized (this) {
            item(filename).state = status;
            listener = this.listener;
        }
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    }

    @Override
    public synchronized void setPath(String filename, String path) {
        item(filename).path = path;
    }

    @Override
    public synchronized void setComplete(String filename, boolean complete) {
        item(filename).complete = complete;
    }

    @Override
    public synchronized boolean isAvailable(String filename) {
        // True for any entry, even one whose download is not complete. isCached checks the
        // complete flag instead.
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean isCached(String filename) {
        return getItem(filename).complete;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String filename) {
        return getItem(filename).state;
    }

    @Override
    public synchronized String getPath(String filename) {
        return getItem(filename).path;
    }

    // Where the track plays from: its file once the download is complete, else its URL
    @Override
    public synchronized String getSource(String filename) {
        // For example, a complete entry returns its stored path, while an unknown URL returns the
        // URL itself, because empty() is not complete.
        return (isCached(filename) ? getPath(filename) : filename);
    }

    // The URL's hash keeps tracks with the same file name apart
    @Override
    public String getTempPath(String filename) {
        String name = Uri.parse(filename).getLastPathSegment();
        // For a URL ending in /a/song.mp3 with hashCode -1, the file is
        // <directory>/ffffffff_song.mp3. A URL with no path segment keeps only the hash and the
        // underscore.
        return new File(getDirectory(), Integer.toHexString(filename.hashCode()) + "_" + (name != null ? name : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().state.name());
            out.writeInt(entry.getValue().complete ? 1 : 0);
            out.writeInt(entry.getValue().size);
            out.writeString(entry.getValue().path);
        }
    }

    // The file form written by AudioCacheSaver: the entry count, then each entry's fields
    synchronized void write(DataOutputStream out) throws IOException {
        // Unlike the Parcel form, complete is written as a one-byte boolean and strings use
        // modified UTF-8, so read must mirror exactly these calls.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().state.name());
            out.writeBoolean(entry.getValue().complete);
            out.writeInt(entry.getValue().size);
            out.writeUTF(entry.getValue().path);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            // An unknown state name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader reports as an ERROR load.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.complete = in.readBoolean();
            item.size = in.readInt();
            item.path = in.readUTF();
        }
        return map;
    }
}
