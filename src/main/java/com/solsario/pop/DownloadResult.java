/*
 * Holds one flag, set at construction and read directly through the field.
 */
package com.solsario.pop;

/**
 * The outcome of one DownloadHandler download: whether the file is in the cache.
 */
final class DownloadResult {
    final boolean success;

    DownloadResult(final boolean success) {
        this.success = success;
    }
}
