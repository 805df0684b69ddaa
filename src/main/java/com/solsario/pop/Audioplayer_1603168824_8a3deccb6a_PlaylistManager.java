/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. A load opens a file through
 * Playlist.PlaylistLoader and checks its timestamp against a maximum age. If the file is young
 * enough, the playlist is read, handed to AudioService and made the static current playlist. An
 * expand builds a new playlist from the current one plus tracks taken from four string-array
 * resources, then publishes it and can save it. Every step's status is kept in a field and also
 * written to shared preferences, which the static helpers read back. A CANCEL intent is acted on
 * in onStartCommand, setting flags the worker checks after loading or expanding.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1603168824_8a3deccb6a_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.solsario.pop.Audioplayer_1603168824_8a3deccb6a.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.solsario.pop.PlaylistManager.";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Set in onCreate; every result and error goes out through it, so broadcasts stay within the
	 * app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this service
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; the loaded and expanded broadcasts replace it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * broadcastError and the not-loaded broadcast send this value's name, so the code sets the
	 * status before calling them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1603168824_8a3deccb6a_PlaylistManager() {
		super("Audioplayer_1603168824_8a3deccb6a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is still reading or
		// writing is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isWriting() || loader.isReading())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so cancellation reaches a job already running
			// in onHandleIntent; stopSelf then leads to onDestroy, which cancels again.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and when it reaches onHandleIntent it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24h, which is 86,400,000 ms; createLoadIntent sends
				// 0, which loadPlaylist treats as no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60 * 60 * 1000);
				Playlist playlist;
				// An empty name is still sent in the error broadcast, but a null one is left out
				// because broadcastError skips null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Checked only after loadPlaylist returns, so a playlist read just before a
					// cancel is not broadcast or made current.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							this.broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist;
				Playlist expanded = null;

				playlist = getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so that error broadcasts after expanding can still name the source
				// playlist.
				String otherPlaylistId = playlist.id;

				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, so save follows the extra alone; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {

							String[] audioFiles = res
									.getStringArray(filesId);

							String[] titles = res
									.getStringArray(titlesId);

							String[] descriptions = res
									.getStringArray(descriptionsId);

							String[] types = res
									.getStringArray(trackTypesId);

							// Copies the volume and cue spacing settings so the expanded playlist
							// plays like its source.
							expander.trackVolume = playlist.trackVolume;
							expander.spaceBeforeCue = playlist.spaceBeforeCue;
							expander.cueVolume = playlist.cueVolume;
							expander.spaceAfterCue = playlist.spaceAfterCue;

							expanded = expander
									.addTracks(audioFiles, titles, descriptions, types)
									.build();
						}
					}
				}

				// Checked after build because the main thread may call expander.cancel() while the
				// tracks are being added.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, otherPlaylistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist first. The broadcast then
						// replaces currentPlaylist with it, and only after that is it saved.
						AudioService.onPlaylistExpanded(expanded);
						this.broadcastPlaylistExpanded(playlist, expanded);

						if (save) {
							// Runs after the broadcast, so the saved playlist is already the
							// current one; the status moves from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							this.savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, otherPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current, and a null playlist ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null for a cancelled, failed, stale or missing file, setting the matching status. On
	 * cancel the status stays LOADING until onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening the file does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long ageMillis = now - loader.timestamp;
						// Example: with a limit of 86,400,000 and a file written 25h earlier, the
						// age is 90,000,000, so the status becomes STALE. A timestamp in the
						// future gives a negative age, which also counts as stale unless the limit
						// is 0 or less.
						if (maxAgeMillis <= 0
								|| (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
							Playlist playlist = loader
									.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist before the loaded broadcast makes it
							// current.
							AudioService.onPlaylistLoaded(playlist);
							return playlist;
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before its superclass IOException, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist original,
			Playlist expanded) {
		if (expanded != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, for the same reason as the loaded broadcast.
			currentPlaylist = expanded;
			i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips to the ERROR_SAVING error broadcast at the
		// end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, and while the status is SAVING, onDestroy leaves this
			// writer alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is also persisted so other components can read it through readStatus without
	 * binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.solsario.pop.Audioplayer_1603168824_8a3deccb6a.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; setStatus is only called from the worker thread, so
				// the wait does not block the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has ever been stored; otherwise it gives the last status any
	 * instance of this service stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper
				.getSharedPreferences(
						"com.solsario.pop.Audioplayer_1603168824_8a3deccb6a.PlaylistManager",
						MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * True while a load or an expand was the last recorded step.
	 */
	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Read from the field, so this reports the status set by the caller just before.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1603168824_8a3deccb6a_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Only actions and broadcasts use this prefix; extra keys use the shorter EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
}
