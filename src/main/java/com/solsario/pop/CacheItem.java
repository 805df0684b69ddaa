/*
 * A mutable record with package-visible fields; a new item has an empty path, is not downloaded,
 * has size 0 and status READY.
 */
package com.solsario.pop;

/**
 * One entry of an AudioCacheMap: where the downloaded file is kept, whether it has been
 * downloaded, its size and the status of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    int size;
    Status status = Status.READY;

    /**
     * The item given for a key that is not in the map.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
