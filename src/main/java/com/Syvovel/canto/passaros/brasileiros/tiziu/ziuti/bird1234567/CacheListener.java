package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Told by an AudioCacheStore whenever the status of one of its entries is set.
 */
public interface CacheListener {

    void onStatusChanged(String file, CacheItem.CacheState status);
}
