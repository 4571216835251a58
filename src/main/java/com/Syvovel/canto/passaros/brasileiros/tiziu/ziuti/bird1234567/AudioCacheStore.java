package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * The audio cache index as the screens and AudioCacheService see it: each entry is keyed by the
 * track's URL and holds its state, size, local path and whether the download is complete.
 */
public interface AudioCacheStore {

    CacheItem getItem(String filename);

    String getDirectory();

    void setListener(CacheListener listener);

    void setSize(String filename, int size);

    void setItem(String filename, int size, CacheItem.CacheState status);

    void setStatus(String filename, CacheItem.CacheState status);

    void setPath(String filename, String path);

    void setComplete(String filename, boolean complete);

    boolean isAvailable(String filename);

    boolean isCached(String filename);

    CacheItem.CacheState getStatus(String filename);

    String getPath(String filename);

    String getSource(String filename);

    String getTempPath(String filename);
}
