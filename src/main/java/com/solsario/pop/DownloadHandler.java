/*
 * Registers itself as a local receiver, starts AudioCacheService, and matches each incoming
 * broadcast to its item by the item's path. DOWNLOADED and ALREADY_IN_CACHE are matched on
 * FROM_URI, while ERROR and status changes are matched on EXTRA_FILE. Every ending goes through
 * finish, which unregisters the receiver before calling onDownloadFinished.
 */
package com.solsario.pop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one AudioItem through AudioCacheService (ACTION_DOWNLOAD) and reports to its
 * DownloadListener from the service's broadcasts. Negative statuses are failures: -1 is a download
 * error carrying the service's message, -2 a cancelled download, -3 no network to download with.
 */
final class DownloadHandler extends BroadcastReceiver {

    interface DownloadListener {
        void onDownloadFinished(DownloadResult result);

        void onDownloadStatus(String message, int status);
    }

    static final int STATUS_ERROR = -1;
    static final int STATUS_CANCELLED = -2;
    static final int STATUS_OFFLINE = -3;

    private final Context context;
    private final AudioItem item;
    private final DownloadListener listener;

    DownloadHandler(final Context context, final AudioItem item, final DownloadListener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    void start() {
        // AudioCacheService starts nothing and answers nothing when offline.
        if (!ConnectivityUtils.isAvailable()) {
            // When offline, start reports the status and a failed result directly and registers
            // nothing, so there is nothing to unregister.
            this.listener.onDownloadStatus(this.context.getString(R.string.no_network), STATUS_OFFLINE);
            this.listener.onDownloadFinished(new DownloadResult(false));
            return;
        }
        final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is started, so a broadcast sent straight away is not
        // missed.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
        final Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.context,
                                         AudioCacheService.class);
        // This literal key is the same one onReceive reads back from the finishing broadcast.
        intent.putExtra("com.solsario.pop.extra.FROM_URI", this.item.path);
        this.context.startService(intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (AudioCacheService.BROADCAST_DOWNLOADED.equals(action)
                || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
            // Downloads of other items share these actions, so each broadcast is filtered by path.
            if (this.item.path.equals(intent.getStringExtra("com.solsario.pop.extra.FROM_URI"))) {
                finish(intent.getStringExtra("com.solsario.pop.extra.TO_PATH"));
            }
        }
        else if (this.item.path.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
            if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
                this.listener.onDownloadStatus(
                        intent.getStringExtra("com.solsario.pop.extra.ERROR_MESSAGE"), STATUS_ERROR);
                finish(null);
            }
            else if (CacheItem.Status.CANCELLED.name().equals(
                    intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                this.listener.onDownloadStatus(this.item.path, STATUS_CANCELLED);
                finish(null);
            }
        }
    }

    private void finish(final String path) {
        // Unregistered first, so no later broadcast reaches the listener once it has the result.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        // success is true only when the finishing broadcast carried a TO_PATH.
        this.listener.onDownloadFinished(new DownloadResult(path != null));
    }
}
