package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * One entry of the audio cache: the track's cache state, whether its download is complete, its
 * size and the local path of its file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean complete;
    int size;
    String path = "";

    // A fresh entry, so a caller changing it never changes another's.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
