package com.solsario.pop;

/**
 * The outcome of one DownloadHandler download: the track's URL, the path of the cached file
 * (null on failure) and whether the file is in the cache.
 */
final class DownloadResult {
    final String url;
    final String path;
    final boolean success;

    DownloadResult(final String url, final String path, final boolean success) {
        this.url = url;
        this.path = path;
        this.success = success;
    }
}
