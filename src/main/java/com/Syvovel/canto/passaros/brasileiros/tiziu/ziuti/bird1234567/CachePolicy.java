package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.os.Environment;

/**
 * What the shared storage that holds the cache directory allows right now: downloading and
 * deleting need it writable, keeping downloaded files needs it readable.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Downloaded files stay usable while the storage can at least be read.
    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Queued downloads start on their own whenever their files can be written.
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
