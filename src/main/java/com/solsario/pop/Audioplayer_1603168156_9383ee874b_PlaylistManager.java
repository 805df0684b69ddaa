/*
 * Runs playlist load, expand and save requests as queued intents on one worker thread. It keeps
 * the last loaded or expanded playlist in a static field for other classes, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action to loadPlaylist or
 * savePlaylist, or builds an expanded playlist from four string-array resources. Every step
 * records progress through setStatus, which writes both the status field and shared preferences,
 * so static helpers such as isLoadingOrExpanding can read it without an instance. CANCEL arrives
 * through onStartCommand on the main thread and flags whichever loader or builder is held at that
 * moment. EXPAND and SAVE rely on an earlier LOAD or EXPAND having stored the playlist.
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
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The volatile fields carry cancellation
 * between those threads. The static playlist is shared by every instance and outlives each one.
 */
public class Audioplayer_1603168156_9383ee874b_PlaylistManager extends IntentService {
	/**
	 * Static, so it survives the service stopping once its queue is empty; within this class only
	 * setPlaylist writes it.
	 */
	private static Playlist playlist;
	/**
	 * Mirrors the last setStatus call. broadcastError and the NOT_LOADED broadcast send its name,
	 * and onDestroy checks it for SAVING. It starts as UNKNOWN for each new instance, while the
	 * stored preference keeps the last value written by any instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker in the LOAD and EXPAND
	 * branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save. Each one replaces the last, so a cancel reaches
	 * only the loader held at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the latest EXPAND. It stays set after that EXPAND ends, and the LOAD
	 * branch also checks whether it was cancelled.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Every broadcast goes through this manager, so it reaches only receivers in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1603168156_9383ee874b_PlaylistManager() {
		// The name is used for the worker thread that IntentService creates.
		super("Audioplayer_1603168156_9383ee874b_PlaylistManager");
	}

	/**
	 * Within this class it is set only after a successful load or expand, so getPlaylist returns
	 * the last such result, or null before any.
	 */
	static void setPlaylist(Playlist playlist) {
		Audioplayer_1603168156_9383ee874b_PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}

	@Override public void onCreate() {
		super.onCreate();
		// Fetched once here; onCreate runs before onStartCommand and onHandleIntent, so the
		// broadcast methods can rely on the field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the file write is not cut short. A running or
		// pending builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still reading or writing is flagged. Setting its state field
			// directly is how a loader is cancelled here, as in onStartCommand.
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isRunning() || builder.isStarted())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * CANCEL is acted on here because queued intents wait behind the one being handled, and this
	 * lets it flag the in-flight load or expand. The cancelled flag is never cleared, so later
	 * LOAD and EXPAND intents on this instance report cancellation.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the cancel check and is still queued; onHandleIntent then returns on
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf without a start id ends the service even while other intents are
				// queued. onDestroy then runs on the main thread, and queued LOAD, EXPAND or SAVE
				// intents may never be handled.
				stopSelf();
			}
		}
		// This also queues CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand and save actions, one per invocation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, a file older than one day counts as stale. createLoadIntent
			// passes 0 to turn the age check off.
			final long intentMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
			// A missing or empty filename fails at once with ERROR_LOADING. For a null name,
			// broadcastError adds no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, intentMaxAge);
			// These checks run only after loadPlaylist returns, so a cancel during the read drops
			// the result rather than stopping the read. AudioService.onPlaylistLoaded has already
			// been called by then.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// On success loadPlaylist has already set FRESH.
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast goes out, so a receiver that
					// calls getPlaylist sees it.
					setPlaylist(loadedPlaylist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// A failed load is reported on its own action, separate from ACTION_ERROR, which
				// covers a bad filename and cancellation.
				Intent failedIntent = new Intent();
				failedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				failedIntent.putExtra(EXTRA_STATUS, status.name());
				failedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(failedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the shared playlist, so an earlier load or expand must have stored
			// one.
			final Playlist maybeEmptyPlaylist = getPlaylist();
			if (maybeEmptyPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now so the cancel and error broadcasts below can name the
			// playlist even when no expanded one was built.
			String playlistId = maybeEmptyPlaylist.id;
			// A missing extra gives id 0, for which getStringArray throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			// This is checked once, before building. A cancel that comes during the build reaches
			// the builder instead.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, maybeEmptyPlaylist.id);
				return;
			} else if (maybeEmptyPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new builder is stored in the field before the arrays are read, so a
					// CANCEL arriving from now on cancels this one.
					builder = new Playlist.PlaylistExpander(maybeEmptyPlaylist.id, maybeEmptyPlaylist.name);
					if (builder != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder copies id, name and the four settings, so the
						// expanded playlist keeps the fields of the one it replaces.
						builder.trackVolume = maybeEmptyPlaylist.trackVolume;
						builder.spaceBeforeCue = maybeEmptyPlaylist.spaceBeforeCue;
						builder.cueVolume = maybeEmptyPlaylist.cueVolume;
						builder.spaceAfterCue = maybeEmptyPlaylist.spaceAfterCue;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancelled builder takes precedence over any playlist it returned.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist, ahead of the shared playlist being
				// replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, as in the LOAD branch.
					setPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// This save runs in the same worker call, after the EXPANDED broadcast, so SAVED
				// or ERROR_SAVING follows as a separate broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before anything is checked, so onDestroy leaves the write alone;
			// savePlaylist sets it again.
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is shared; if none is stored, this ends in ERROR_SAVING.
			final Playlist playlist = getPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns null unless the file reads without error, is neither done nor failed, and is fresh.
	 * It leaves the status set to match.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before open, so a CANCEL from the main thread can flag this loader
		// during the read.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// The time is taken before the read, so time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				// open fills in loader.timestamp, so the age check has to follow it. A
				// FileNotFoundException from here becomes NOT_FOUND.
				loader.open(this, filename);
				// A cancelled loader matches neither branch and leaves the status at LOADING.
				// onHandleIntent then sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age, from a modification time in the future, also counts as
					// stale. With maxAge 86,400,000 (one day), a file modified 25 hours ago has
					// age 90,000,000 and is STALE.
					if (maxAge > 0 /* 0 means ignore */&& (age < 0 || age > maxAge)) {
						// Ignore playlist if it's older than maxAge milliseconds
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is read, so a stale one is never parsed.
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * This replaces loader with one wrapping the playlist, which is why onDestroy skips it while
	 * SAVING. Any path that does not return after a save, including bad input and IOException,
	 * ends with ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is kept in the field for broadcasts and in shared preferences for getStatus.
	 * commit writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This literal matches STATUS_KEY, which getStatus reads.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		// MODE_PRIVATE keeps the file to this app. getStatus opens the same file by
		// PREFERENCES_FILE.
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if nothing is stored. The value remains after the service stops, so it still
	 * reads LOADING if the process ended mid-load. valueOf throws for a name that is not in
	 * PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, 
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read the stored status, so any context can ask without the service running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True for either state that ends by storing a new shared playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * An EXPAND that saves afterwards goes from EXPANDING through EXPANDED to SAVING, so this
	 * returns false for the short time in between.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean result = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING); 
		return result;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		// The component is set explicitly, so the intent starts only this service.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1603168156_9383ee874b_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * This sends the current status field, so callers set the status before calling.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_ERROR);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are left out when null, so receivers find them absent rather than null.
		if (filename != null) {
			savedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * saveStatus and getStatus both open this name; changing it drops the status already stored.
	 */
	static final String PREFERENCES_FILE = "com.solsario.pop.Audioplayer_1603168156_9383ee874b.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * Package-visible so other classes can build the same names; getActionPrefix appends the class
	 * part.
	 */
	static final String ACTION_PREFIX = "com.solsario.pop.Audioplayer_1603168156_9383ee874b";	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

	/**
	 * Each of these is sent with CATEGORY_DEFAULT, so a receiver's filter must include that
	 * category to match.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use the com.solsario.pop.PlaylistManager prefix rather than ACTION_PREFIX, so
	 * they do not begin with getActionPrefix.
	 */
	static final String 
	EXTRA_FILENAME = "com.solsario.pop.PlaylistManager.extra.FILENAME",
	EXTRA_FILES_RES_ID = "com.solsario.pop.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.solsario.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_ID = "com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS = "com.solsario.pop.PlaylistManager.extra.STATUS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.solsario.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_MAX_AGE_MILLISECS = "com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;

	/**
	 * Every action and broadcast name above starts with this string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".PlaylistManager.";
	}

}
