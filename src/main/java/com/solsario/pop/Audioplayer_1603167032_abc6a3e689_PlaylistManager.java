/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts and a status stored in shared preferences. LOAD reads a saved playlist
 * file, accepts it only if it is young enough, and publishes it as the static current playlist.
 * EXPAND builds a larger playlist from that current one plus string-array resources, and can save
 * the result. SAVE writes the current playlist to a file. Each step goes through updateStatus, so
 * the static query methods can report progress to other components. EXPAND and SAVE depend on a
 * current playlist set earlier by LOAD or setCurrentPlaylist, while CANCEL acts on arrival instead
 * of waiting in the queue.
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

public class Audioplayer_1603167032_abc6a3e689_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.solsario.pop.Audioplayer_1603167032_abc6a3e689.PlaylistManager.";
	}
	/**
	 * Every action name, broadcast action name and the preferences file name derive from this
	 * prefix, while the extra keys are fixed strings.
	 */
	private static final String ACTION_PREFIX = getActionPrefix() ;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	
	public static final String EXTRA_FILENAME = "com.solsario.pop.PlaylistManager.extra.FILENAME" ;
	public static final String EXTRA_FILES_RES_ID = "com.solsario.pop.PlaylistManager.extra.FILES_RES_ID" ;
	public static final String EXTRA_TITLES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TITLES_RES_ID" ;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsario.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsario.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	/**
	 * Read only by LOAD; when it is absent it defaults to 86400000 ms (24 hours), and a value of 0
	 * or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	
	public static final String EXTRA_STATUS = "com.solsario.pop.PlaylistManager.extra.STATUS" ;
	public static final String EXTRA_PLAYLIST_ID = "com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID" ;
	
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast." ;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED" ;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED" ;
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED" ;
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED" ;
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR" ;
	 
	 /**
	  * These are volatile because the cancel path in onStartCommand and onDestroy run on the main
	  * thread, while onHandleIntent uses the same fields on the worker thread.
	  */
	 private volatile Playlist.PlaylistLoader playlistFile ;
	 private volatile Playlist.PlaylistExpander expander ;
	 /**
	  * Set only by CANCEL and never cleared, so once it is set every later LOAD on this instance
	  * ends as CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
	  */
	 private volatile boolean cancelled ;
	 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	 
	 private LocalBroadcastManager broadcastManager ;
	 
	 /**
	  * The prefix without its trailing dot, e.g.
	  * "com.solsario.pop.Audioplayer_1603167032_abc6a3e689.PlaylistManager".
	  */
	 private static final String PREF_IDENTIFIER = ACTION_PREFIX.substring( 0 , ACTION_PREFIX.lastIndexOf("." ) ) ;
	 private static final String KEY_STATUS = "STATUS" ;
	 
	 /**
	  * Shared across instances: LOAD and EXPAND replace it, and EXPAND and SAVE read it. A null
	  * value makes EXPAND fail with ERROR_EXPANDING and SAVE fail with ERROR_SAVING.
	  */
	 private static Playlist currentPlaylist ;
	 
	 public Audioplayer_1603167032_abc6a3e689_PlaylistManager() {
		 super("Audioplayer_1603167032_abc6a3e689_PlaylistManager" );
	 }
	 
	 static void setCurrentPlaylist( Playlist target ) {
		 	currentPlaylist = target ;
	 }
	 
	 static Playlist getCurrentPlaylist() {
		 	return currentPlaylist ;
	 }
	
	 
		@Override
		public void onCreate() {
			super.onCreate() ;
			
			this.broadcastManager = LocalBroadcastManager.getInstance( this ) ;
		}
		
		@Override
		public void onDestroy() {
			
			// While status is SAVING the loader is left alone so a write in progress is not
			// flagged; in any other state an active read or write is marked CANCELLED.
			if ( this.status != PlaylistStatus.SAVING ) {
				
				if ( this.playlistFile != null ) {
					if ( this.playlistFile.isReading() || this.playlistFile.isWriting() ) {
						this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED ;
					}
				}
			}
			
			if ( this.expander != null ) {
				if ( this.expander.isRunning() || this.expander.isStarted() ) {
					this.expander.cancel() ;
				}
			}
			
			super.onDestroy() ;
		}
		
		@Override
		public int onStartCommand( Intent intent , int flags , int startId ) {
			if (intent != null) {
				final String action = intent.getAction() ;
				
				// IntentService hands intents to onHandleIntent one at a time on a worker thread,
				// so CANCEL is acted on here to reach a load or expand already running. The intent
				// still goes on to super and later matches no branch in onHandleIntent.
				if ( ACTION_CANCEL.equals( action ) ) {
					this.cancelled = true ;
					
					if ( this.playlistFile != null ) {
						this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED ;
					}
					
					if ( this.expander != null ) {
						this.expander.cancel() ;
					}
					
					this.stopSelf() ;
				}
			}
			
			return super.onStartCommand( intent, flags, startId ) ;
		}
		
		@Override
		protected void onHandleIntent( Intent intent ) {
			if (intent != null) {
				final String action = intent.getAction() ;
				
				if ( ACTION_LOAD.equals( action ) ) {
					this.updateStatus( PlaylistStatus.LOADING ) ;
					final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
					final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS , 86400000L ) ;
					
					// An absent or empty name fails at once with ERROR_LOADING, and the error
					// broadcast carries the filename only when it is non-null.
					if ( filename == null || "".equals( filename ) ) {
						this.updateStatus( PlaylistStatus.ERROR_LOADING ) ;
						this.broadcastError( filename , null ) ;
						return ;
					}

					final Playlist playlist = this.loadPlaylist( filename , maxAgeMillis ) ;
					
					// Checked after loadPlaylist returns because a cancel only flags the loader,
					// the expander or this field from another thread. An expander left cancelled
					// by an earlier EXPAND also counts, and this check overrides whatever status
					// loadPlaylist set, even FRESH.
					if ( this.cancelled || ( this.playlistFile != null && this.playlistFile.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
						this.updateStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						this.broadcastError( filename , null ) ;
						return ;
					}
					
					if ( playlist != null ) {
						
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED ) ;
					        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
					        
					        // Set before broadcasting so a receiver that calls getCurrentPlaylist
					        // already sees the new playlist.
					        currentPlaylist = playlist ;
					        
					        broadcastIntent.putExtra( EXTRA_FILENAME , filename ) ;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID , playlist.id ) ;
					        
					        this.broadcastManager.sendBroadcast( broadcastIntent ) ;
						}
				        	
						return ;
					}
					
					// Reached when no playlist came back; the status name tells receivers why, for
					// example STALE when the file was older than the maximum age, or NOT_FOUND.
					Intent broadcastIntent = new Intent() ;
					broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
			        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
			        broadcastIntent.putExtra( EXTRA_STATUS , this.status.name() ) ;
			        broadcastIntent.putExtra( EXTRA_FILENAME , filename ) ;
			        this.broadcastManager.sendBroadcast( broadcastIntent ) ;
				}
				else if ( ACTION_EXPAND.equals( action ) ) {
					this.updateStatus( PlaylistStatus.EXPANDING ) ;
					final Playlist sourcePlaylist = currentPlaylist ;
					
					if ( sourcePlaylist == null ) {
						this.updateStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						this.broadcastError( null , null ) ;
						return ;
					}
					
					Playlist playlist ;
					// Captured before expansion so that the cancel and error broadcasts can report
					// which playlist was involved.
					final String playlistId = sourcePlaylist.id ;
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID , 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID , 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving also needs EXTRA_SAVE_AFTER_EXPANDING to be true, and that extra
					// defaults to false.
					final boolean save = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING , false );
					
					if ( this.cancelled ) {
						this.updateStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						this.broadcastError( null , sourcePlaylist.id ) ;
						playlist = null ;
						return ;
					}
					else {
						final Resources res = this.getResources() ;
						if ( res != null ) {
							// The expander starts from the source playlist's id and name, then
							// takes over its volume and spacing settings below.
							this.expander = new Playlist.PlaylistExpander( sourcePlaylist.id , sourcePlaylist.name ) ;
							if ( this.expander != null ) {
								final String[] files = res.getStringArray( filesResId ) ;
								final String[] titles = res.getStringArray( titlesResId ) ;
								final String[] descriptions = res.getStringArray( descriptionsResId ) ;
								final String[] trackTypes = res.getStringArray( trackTypesResId ) ;
								
								//copying relevant data from the loaded playlist to the expander
								expander.trackVolume = sourcePlaylist.trackVolume ;
								expander.spaceBeforeCue = sourcePlaylist.spaceBeforeCue ;
								expander.cueVolume = sourcePlaylist.cueVolume ;
								expander.spaceAfterCue = sourcePlaylist.spaceAfterCue ;
								
								playlist = expander.addTracks( files , titles , descriptions , trackTypes ).build() ;
							}
							else {
								playlist = null ;
							}
						}
						else {
							playlist = null ;
						}
					}
					
					// Checked after build because a CANCEL arriving mid-expansion only flags the
					// expander; a cancelled result is dropped even when build returned a playlist.
					if ( this.expander != null && this.expander.isCancelled() ) {
						this.updateStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						this.broadcastError( null , playlistId ) ;
						return ;
					}
					
					if ( playlist != null ) {
						this.updateStatus( PlaylistStatus.EXPANDED ) ;
						// This receives the expanded playlist, before currentPlaylist is replaced
						// by it.
						AudioService.onPlaylistExpanded( playlist ) ;
						
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
					        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
					        
					        currentPlaylist = playlist ;
					        
					        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID , playlist.id ) ;
					        
					        this.broadcastManager.sendBroadcast( broadcastIntent ) ;
						}
						
						// The save runs only after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if ( save ) {
							this.savePlaylist( playlist , filename ) ;
						}
					}
					else {
						this.updateStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						this.broadcastError( null , playlistId ) ;
					}
				}
				else if ( ACTION_SAVE.equals( action ) ) {
					this.updateStatus( PlaylistStatus.SAVING ) ;
					// Status is set to SAVING before savePlaylist validates, so a null current
					// playlist or a missing filename changes it to ERROR_SAVING.
					this.savePlaylist( currentPlaylist , intent.getStringExtra( EXTRA_FILENAME ) ) ;
				}
			}
		}
			

		/**
		 * Opens the file to get its timestamp, reads the body only when the age check passes, and
		 * then calls AudioService.onPlaylistLoaded with the result. It leaves status as FRESH,
		 * STALE, NOT_FOUND or ERROR_LOADING, or as LOADING when the loader reports cancellation.
		 * Every outcome except a fresh read returns null.
		 */
		private Playlist loadPlaylist( String filename , long maxAgeMillis ) {
			this.playlistFile = new Playlist.PlaylistLoader() ;
			Playlist playlist = null ;
			
			if ( this.playlistFile != null ) {
				try {
					// The time is taken before open, so the time spent opening does not count
					// toward the file's age.
					long now = System.currentTimeMillis() ;
					
					this.playlistFile.open( this , filename ) ;
					
					if ( this.playlistFile.isCancelled() == false && this.playlistFile.isFailed() == false ) {
						// Example: now 10000 and timestamp 4000 give an age of 6000, which is
						// accepted under a maximum of 86400000 but STALE under 5000. A timestamp
						// later than now gives a negative age, which is STALE unless the check is
						// off.
						long age = now - this.playlistFile.timestamp ;
						// a non-positive maximum age accepts any saved playlist
						if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {
							playlist = this.playlistFile.read( this ) ;
							this.updateStatus( PlaylistStatus.FRESH ) ;
							AudioService.onPlaylistLoaded( playlist ) ;
						}
						else {
							this.updateStatus( PlaylistStatus.STALE ) ;
						}
					}
					else if ( this.playlistFile.isFailed() ) {
						this.updateStatus( PlaylistStatus.ERROR_LOADING ) ;
					}
				} catch (FileNotFoundException e) {
					this.updateStatus( PlaylistStatus.NOT_FOUND ) ;
				} catch (IOException e) {
					e.printStackTrace();
					this.updateStatus( PlaylistStatus.ERROR_LOADING ) ;
				}
			}
			
			return playlist ;
		}
		
		/**
		 * Replaces playlistFile with a writer for this playlist, which makes it the loader that
		 * CANCEL flags. Success broadcasts SAVED, while bad arguments or an IOException broadcast
		 * an error with status ERROR_SAVING.
		 */
		private void savePlaylist( Playlist playlist , String filename ) {
			if ( playlist == null || filename == null || "".equals( filename ) ) {
				this.updateStatus( PlaylistStatus.ERROR_SAVING ) ;
				this.broadcastError( filename , null ) ;
				
				return ;
			}
			
			this.updateStatus( PlaylistStatus.SAVING ) ;
			
			this.playlistFile = new Playlist.PlaylistLoader( playlist ) ;
			if ( this.playlistFile == null ) {
				return ;
			}
			
			try {
				this.playlistFile.write( this , filename ) ;
				
				this.updateStatus( PlaylistStatus.SAVED ) ;
			
				this.broadcastSaved( filename ) ;
			} catch (IOException e) {
				e.printStackTrace();
				this.updateStatus( PlaylistStatus.ERROR_SAVING ) ;
				this.broadcastError( filename , null ) ;
				
				return ;
			}
		}
		
		/**
		 * Writes the field and the preferences entry together, so the status used in broadcasts
		 * matches what loadStatus returns.
		 */
		private void updateStatus( PlaylistStatus status ) {
			this.status = status ;
			
			this.putStatus( KEY_STATUS , status ) ;
		}
		
		private void putStatus( String key , PlaylistStatus status ) {
			SharedPreferences pref = this.getSharedPreferences( PREF_IDENTIFIER , MODE_PRIVATE ) ;
			
			if ( pref != null ) {
				SharedPreferences.Editor editor = pref.edit() ;
				
				if ( editor != null ) {
					editor.putString( key , status.name() ) ;
					// commit writes synchronously, so the stored status is updated before any
					// broadcast that follows.
					editor.commit() ;
				}
			}
		}
		
		/**
		 * Returns UNKNOWN when no status was ever stored; a stored name is mapped back to its
		 * constant with valueOf, which throws if the name matches no constant.
		 */
		static PlaylistStatus loadStatus( ContextWrapper context ) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN ;
			
			SharedPreferences pref = context.getSharedPreferences( PREF_IDENTIFIER , MODE_PRIVATE ) ;
			
			if ( pref != null ) {
				if ( pref.contains( KEY_STATUS ) ) {
					status = PlaylistStatus.valueOf( pref.getString( KEY_STATUS , PlaylistStatus.UNKNOWN.name() ) ) ;
				}
			}
			
			return status ;
		}
		
		/**
		 * These read the persisted status, so they answer for whichever run last called
		 * updateStatus. A status left at LOADING, EXPANDING or SAVING stays that way until the
		 * next update.
		 */
		static boolean isExpanding( ContextWrapper context ) {
			return loadStatus( context ) == PlaylistStatus.EXPANDING ;
		}
		
		static boolean isLoadingOrExpanding( ContextWrapper context ) {
			PlaylistStatus status = loadStatus( context ) ;
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
		}
		
		static boolean isSavingOrExpanding( ContextWrapper context ) {
			PlaylistStatus status = loadStatus( context ) ;
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
		}
		
		/**
		 * A maximum age of 0 turns off the age check, so a load started this way accepts a saved
		 * playlist of any age.
		 */
		static Intent createLoadIntent( Context context , String playlistfile ) {
			Intent i = new Intent( ACTION_LOAD , null , context , Audioplayer_1603167032_abc6a3e689_PlaylistManager.class ) ;
			
			i.putExtra( EXTRA_FILENAME , playlistfile ) ;
			i.putExtra( EXTRA_MAX_AGE_MILLISECS , 0l ) ;
			
			return i ;
		}
		
		private void broadcastSaved( String filename ) {
			Intent broadcastIntent = new Intent() ;
			broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
	        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
	        broadcastIntent.putExtra( EXTRA_FILENAME , filename ) ;
	        this.broadcastManager.sendBroadcast( broadcastIntent ) ;
		}
		
		
		/**
		 * EXPAND errors pass the playlist id, while LOAD and SAVE errors pass the filename; the
		 * status extra always tells which step failed.
		 */
		private void broadcastError( String filename , String playlistId ) {
			Intent broadcastIntent = new Intent() ;
			broadcastIntent.setAction( BROADCAST_ERROR ) ;
	        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
	        broadcastIntent.putExtra( EXTRA_STATUS , this.status.name() ) ;
	        
	        if ( filename != null ) {
	        	broadcastIntent.putExtra( EXTRA_FILENAME , filename ) ;
	        }
	        
	        if ( playlistId != null ) {
	        	broadcastIntent.putExtra( EXTRA_PLAYLIST_ID , playlistId ) ;
	        }
	        
	        this.broadcastManager.sendBroadcast( broadcastIntent ) ;
		}
		
}
