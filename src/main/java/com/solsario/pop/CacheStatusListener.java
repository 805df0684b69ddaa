/*
 * Declares only the nested callback type; the outer interface has no methods of its own.
 */
package com.solsario.pop;

/**
 * Implemented by AudioCacheService; holds the callback an AudioCacheMap calls when the status of
 * one of its entries changes.
 */
public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
