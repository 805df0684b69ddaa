/*
 * Ties three background services to one grid screen. On create, the screen listens for playlist
 * broadcasts, asks PlaylistManager to load the playlist file and binds AudioCacheService. A
 * NOT_FOUND reply triggers expansion from the resource arrays, and any other playlist broadcast
 * just refreshes the grid, which reads the current playlist afresh on each call. A long press
 * reads track info on a worker thread, then posts one of three UI tasks that fill the info fields,
 * build the text and show dialog 2 in place of loading dialog 3.
 */
package com.solsario.pop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player: shows the current playlist's titles in a grid, downloads a track into the audio cache
 * on a tap, and shows a track's info on a long press. The playlist comes from PlaylistManager: it
 * is loaded from its file, or, when there is none yet, expanded from the resource arrays and saved.
 */
public class Audioplayer_1603167759_6abc02e90f extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache.json";
    private static final int COLUMNS = 2;
    /**
     * The prefix of the extra names PlaylistManager reads and sends, such as STATUS and FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.solsario.pop.PlaylistManager.extra.";

    // The message of the last failed download, kept by PlayerDownloadListener.
    String downloadStatusMessage;

    // The track info that dialog 2 shows.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;
    /**
     * The text dialog 2 is created with. It stays empty until applyTrackInfo first runs.
     */
    private String infoText = "";

    /**
     * Null until the binding connects and again after a disconnect, so code that uses it must copy
     * it and check it first.
     */
    AudioCacheService cacheService;
    private View loadingIndicator;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only a NOT_FOUND status leads to expansion. Any other load failure leaves the grid
            // as it is.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"))) {
                    expandPlaylist();
                }
            }
            else {
                // Loaded and expanded broadcasts both land here. The adapter reads the current
                // playlist on every call, so a redraw is all that is needed.
                Audioplayer_1603167759_6abc02e90f.this.adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Audioplayer_1603167759_6abc02e90f.this.cacheService =
                    ((LocalServiceBinder<AudioCacheService>) service).getService();
            // Points the service at this screen's cache file as soon as the binding is made.
            Audioplayer_1603167759_6abc02e90f.this.cacheService.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audioplayer_1603167759_6abc02e90f.this.cacheService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        this.loadingIndicator = findViewById(R.id.loading_indicator);
        final RecyclerView grid = findViewById(R.id.playlist_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        grid.setAdapter(this.adapter);

        final String prefix = PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        // The receiver is registered before the load starts, so a quick reply is not missed.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        // Pairs with the bindService call in onCreate.
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    // With no playlist file yet, an empty playlist becomes current and is filled from the arrays.
    private void expandPlaylist() {
        PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        final Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                                         this, PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // Asks PlaylistManager to write the expanded playlist to its file. The next start then
        // finds that file and loads it instead of expanding again.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void downloadTrack(final AudioItem item) {
        // Each download gets its own listener bound to the item, so results of downloads that
        // overlap still name the right track.
        new DownloadHandler(this, item, new PlayerDownloadListener(this, item)).start();
    }

    void handleDownloadResult(final AudioItem item, final DownloadResult result) {
        // For a title "Song", a success shows the downloaded string formatted with "Song". A
        // failure shows the last message stored by the download listener.
        final String text = result.success ? getString(R.string.downloaded, item.title)
                                           : this.downloadStatusMessage;
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // Dialog 3 and the loading indicator show while the track's info is read off the UI thread.
    private void showTrackInfo(final AudioItem item) {
        // Both are cleared later on the UI thread by whichever task readTrackInfo posts.
        showDialog(3);
        this.loadingIndicator.setVisibility(View.VISIBLE);
        // Read once here on the UI thread, so the worker keeps one reference even if the service
        // disconnects meanwhile.
        final AudioCacheService cache = this.cacheService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readTrackInfo(cache, item);
            }
        }).start();
    }

    private void readTrackInfo(final AudioCacheService cache, final AudioItem item) {
        // The item's URL is the cache key. An unbound service, or a file not yet downloaded or
        // since deleted, leads to the dialog that shows only title and URL.
        if (cache == null || !cache.isFileReady(item.path)) {
            runOnUiThread(new TrackInfoEmptyTask(this, item));
            return;
        }
        final TrackInfo info;
        try {
            // Reads the downloaded file at the path the cache maps the URL to, still off the UI
            // thread. RuntimeException is caught as well, so an unchecked error from the read also
            // ends in the failure toast instead of ending the worker thread.
            info = TrackInfo.read(cache.getFilePath(item.path));
        }
        catch (IOException | RuntimeException e) {
            // The two posts run in order on the UI thread: the indicator is hidden first, then the
            // task removes dialog 3 and shows the toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingState();
                }
            });
            runOnUiThread(new TrackInfoFailedTask(this));
            return;
        }
        // Because info is final, the posted runnable can hand it to the callback on the UI thread.
        final TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfoLoaded(info);
            }
        });
    }

    void hideLoadingState() {
        this.loadingIndicator.setVisibility(View.GONE);
    }

    // Dialog 2 is built afresh from the info fields on its next showDialog.
    void prepareInfoDialog() {
        // removeDialog discards the dialog Activity keeps for id 2, which forces onCreateDialog to
        // run again with the current infoText.
        removeDialog(2);
    }

    void applyTrackInfo() {
        final StringBuilder text = new StringBuilder();
        // The fields are joined in this fixed order with newlines, skipping null or empty ones.
        // For example, title "Song", album "Album" and path "p", with the others empty, give
        // "Song\nAlbum\np".
        for (String field : new String[] {this.infoTitle, this.infoArtist, this.infoAlbum,
                                          this.infoGenre, this.infoComment, this.infoPath}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        this.infoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 3 is the plain loading message, with no buttons.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        }
        if (id == 2) {
            // Built from infoText as it is at creation time. Later text changes only show after
            // prepareInfoDialog drops this instance.
            final Dialog dialog = new AlertDialog.Builder(this).setMessage(this.infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    // Clears the flag the callbacks set, whether the dialog closes by OK or in any
                    // other way.
                    Audioplayer_1603167759_6abc02e90f.this.showingTrackInfo = false;
                }
            });
            return dialog;
        }
        // Any other id falls through to Activity, which returns null.
        return super.onCreateDialog(id);
    }

    // The grid's cells: one title each; a tap downloads the track, a long press shows its info.
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AudioItem> tracks() {
            final Playlist playlist = PlaylistManager.getCurrentPlaylist();
            // With no current playlist, the grid shows empty instead of failing.
            return playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
        }

        @Override
        public int getItemCount() {
            // Asks PlaylistManager on every call, so a newly loaded or expanded playlist shows
            // after notifyDataSetChanged without the adapter holding a copy.
            return tracks().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Both listeners are set on every bind, because a recycled view would otherwise keep
            // an earlier track's item.
            final AudioItem item = tracks().get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    downloadTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so it does not also count as a tap
                    // and start a download.
                    return true;
                }
            });
        }
    }
}
