/*
 * Runs playlist load, expand and save requests, queued as intents and handled one at a time by
 * onHandleIntent on the IntentService worker thread, and reports each outcome through local
 * broadcasts whose action and extra names are defined here. The loaded or expanded playlist is
 * kept in a static field that expand and save both act on, so either reports an error when no
 * playlist is held. Each step goes through setStatus, which also writes the status to
 * SharedPreferences so the static helpers can read it from any context. A cancel intent is caught
 * in onStartCommand on the main thread and flags the running loader or expander.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603167386_aaad5d726d_PlaylistManager extends IntentService {
    public static final String action_prefix="com.solsario.pop.Audioplayer_1603167386_aaad5d726d.PlaylistManager.";
    public static final String action_load=(action_prefix+"action.LOAD");
    public static final String action_expand=(action_prefix+"action.EXPAND");
    public static final String action_save=(action_prefix+"action.SAVE");
    public static final String action_cancel=(action_prefix+"action.CANCEL");
    public static final String extra_filename=("com.solsario.pop.PlaylistManager.extra.FILENAME");
    public static final String extra_save_after_expanding=("com.solsario.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING");
    public static final String extra_files_res_id=("com.solsario.pop.PlaylistManager.extra.FILES_RES_ID");
    public static final String extra_titles_res_id=("com.solsario.pop.PlaylistManager.extra.TITLES_RES_ID");
    public static final String extra_descriptions_res_id=("com.solsario.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID");
    public static final String extra_track_types_res_id=("com.solsario.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID");
    public static final String extra_max_age_millis=("com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS");
    public static final String extra_status=("com.solsario.pop.PlaylistManager.extra.STATUS");
    public static final String extra_playlist_id=("com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID");
    public static final String broadcast_prefix=(action_prefix+"broadcast.");
    public static final String broadcast_loaded=(broadcast_prefix+"PLAYLIST_LOADED");
    public static final String broadcast_not_loaded=(broadcast_prefix+"PLAYLIST_NOT_LOADED");
    public static final String broadcast_saved=(broadcast_prefix+"PLAYLIST_SAVED");
    public static final String broadcast_expanded=(broadcast_prefix+"PLAYLIST_EXPANDED");
    public static final String broadcast_error=(broadcast_prefix+"ERROR");
    /**
     * SharedPreferences file name: action_prefix without its trailing dot, so
     * "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String persistence_prefix=(action_prefix.substring(0,(action_prefix.length()-1)));
    private static final String persistence_key_status="STATUS";
    /**
     * Default max age for a load intent without the max-age extra: 86400000 ms is 24 h.
     */
    public static final int duration_default=86400000;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by a cancel intent on the main thread and read by onHandleIntent on the worker
     * thread, so volatile is needed for the worker to see the write.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and save, as expander is by every expand, so a cancel reaches only
     * the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static and shared by every instance; getCurrentPlaylist and setCurrentPlaylist let other
     * classes in the package read or replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; sendErrorBroadcast reads this field, so setStatus must run
     * before each error broadcast.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1603167386_aaad5d726d_PlaylistManager() {
        super(Audioplayer_1603167386_aaad5d726d_PlaylistManager.class.getSimpleName());
        
    }

    
    
    static void setCurrentPlaylist(Playlist playlist){
    	Audioplayer_1603167386_aaad5d726d_PlaylistManager.currentPlaylist=playlist;
    }
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    public static String getActionPrefix(){
    	return action_prefix;
    }
    
    /**
     * broadcastManager must be set here, before any intent is handled, because every broadcast in
     * this class sends through it.
     */
    @Override
    public void onCreate(){
    	super.onCreate();
    	// local broadcasts:
    	broadcastManager= android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress is not cut off
		// when the service is destroyed.
		if(status!=PlaylistStatus.SAVING){
            if(loader!=null&&(loader.isReading()||loader.isWriting())){
                loader.state=Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
		if(expander!=null&&(expander.isStarted()||expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and runs them one by one, so a queued cancel would only be
        // reached after the current job ends; it is acted on here instead, and super still queues
        // it, where onHandleIntent ignores it.
        if ((intent != null)&&(action_cancel.equals(intent.getAction()))) {
        	cancelled=true;
        	if(loader!=null){
        		loader.state=Playlist.PlaylistLoader.State.CANCELLED;
        	}
        	if(expander!=null){
        		expander.cancel();
        	}
        	stopSelf();
        }    
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if(intent!=null){
	        final String action=intent.getAction();
	        if(action_load.equals(action)){
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(extra_filename);
	            // createLoadIntent passes 0, which turns off the staleness check in loadPlaylist;
	            // other callers get the one-day default.
	            final long maxAgeMillis = intent.getLongExtra(extra_max_age_millis, duration_default);
	            // The error broadcast then carries status ERROR_LOADING, plus the filename only
	            // when it is the empty string rather than null.
	            if(filename==null||"".equals(filename)){
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                sendErrorBroadcast(filename,null);
	                return;
	            }
	            final Playlist newtracks=loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel signals yields CANCELLED_LOADING, even when the load
				// itself finished and returned a playlist.
				if(cancelled||((loader!=null)&&(loader.isCancelled()))||((expander!=null)&&(expander.isCancelled()))){
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                sendErrorBroadcast(filename,null);
	            }
	            else if(newtracks!=null){
	            	if (newtracks != null) {
	            		final Intent broadcast = new Intent();
			        	broadcast.setAction(broadcast_loaded);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	// currentPlaylist is replaced only on a successful load; the broadcast
			        	// carries both the filename and the new playlist's id.
			        	currentPlaylist = newtracks;
		                broadcast.putExtra(extra_filename,filename);
		                broadcast.putExtra(extra_playlist_id,newtracks.id);
		                broadcastManager.sendBroadcast(broadcast);
		            }
	            	return;
	            }
	            else{
	            	final Intent broadcast = new Intent();
			        broadcast.setAction(broadcast_not_loaded);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
		            // ERROR_LOADING.
		            broadcast.putExtra(extra_status,status.name());
			        broadcast.putExtra(extra_filename,filename);
			        broadcastManager.sendBroadcast(broadcast);
	            	return;
	            }
	        }//if(action_load.equals(action))
	        else if(action_expand.equals(action)){
	            setStatus(PlaylistStatus.EXPANDING);
	            // Copied to a local so that a setCurrentPlaylist call during the expansion does
	            // not change which playlist is expanded.
	            Playlist playlist=currentPlaylist;
	            if(playlist!=null){
	           		final String playlistid=playlist.id;
	           		final int filesresid=intent.getIntExtra(extra_files_res_id,0x00);
	           		final int titlesresid=intent.getIntExtra(extra_titles_res_id,0x00);
	           		final int descriptionsresid=intent.getIntExtra(extra_descriptions_res_id,0x00);
	           		final int tracktypesresid=intent.getIntExtra(extra_track_types_res_id,0x00);
	           		final String filename=intent.getStringExtra(extra_filename);
	           		// An empty filename turns saving off; a null filename passes this test and
	           		// savePlaylist then reports ERROR_SAVING.
	           		final boolean saveafter=(!"".equals(filename))&&(intent.getBooleanExtra(extra_save_after_expanding,false));
	           		Playlist expanded=null;
	           		// Checked before any resources are read, so a cancel that arrived earlier
	           		// skips the expansion entirely.
	           		if(cancelled){
	           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           			sendErrorBroadcast(null,playlist.id);
	           			return;
	           		}
	           		else{
	           			final Resources res=getResources();
		            	if(res!=null){
	            			// Stored in the field, not a local, so onStartCommand and onDestroy
	            			// can cancel it while addTracks runs.
	            			expander=new Playlist.PlaylistExpander(playlist.id,playlist.name);
		                    if(expander!=null){
		                    	final String[] files=res.getStringArray(filesresid);
		    		            final String[] titles=res.getStringArray(titlesresid);
		    		            final String[] descriptions=res.getStringArray(descriptionsresid);
		    		            final String[] tracktypes=res.getStringArray(tracktypesresid);
		    		            // The expander copies id, name and the four settings, so the
		    		            // expanded playlist keeps the fields of the one it replaces.
		    		            expander.trackVolume=playlist.trackVolume;
		    		            expander.spaceBeforeCue=playlist.spaceBeforeCue;
		    		            expander.cueVolume=playlist.cueVolume;
		    		            expander.spaceAfterCue=playlist.spaceAfterCue;
		                        expanded = expander.addTracks(files,titles,descriptions,tracktypes).build();
		                    }
		            	}
	           		}
	           		// the expander may have been cancelled from onStartCommand meanwhile
	           		if((expander!=null)&&(expander.isCancelled())){
	           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           			sendErrorBroadcast(null,playlistid);
	           			return;
	           		}
	           		if(expanded!=null){
	           			setStatus(PlaylistStatus.EXPANDED);
	           			// AudioService is given the expanded playlist before currentPlaylist is
	           			// replaced by it.
	           			AudioService.onPlaylistExpanded(expanded);
	           			if (expanded != null) {
	           				final Intent broadcast = new Intent();
	           				broadcast.setAction(broadcast_expanded);
	           				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	           				currentPlaylist = expanded;
	           				broadcast.putExtra(extra_playlist_id,expanded.id);
	           				broadcastManager.sendBroadcast(broadcast);
	           			}
	           			// The save runs after the expanded broadcast, so the status goes EXPANDED,
	           			// then SAVING, then SAVED or ERROR_SAVING.
	           			if(saveafter){
	           				savePlaylist(expanded,filename);
	           			}
	           			return;
	           		}
	           		else{
	           			setStatus(PlaylistStatus.ERROR_EXPANDING);
	           			sendErrorBroadcast(null,playlistid);
	           			return;
	           		}
	            }
	            else{
	            	// With no playlist held, the error broadcast carries neither a filename nor a
	            	// playlist id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	sendErrorBroadcast(null, null);
	            }
	        }//action_expand
	        else if(action_save.equals(action)){
	            // Saves whatever currentPlaylist holds; a null playlist or empty filename leads
	            // savePlaylist to ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
	            final Playlist playlist=currentPlaylist;
	            final String filename=intent.getStringExtra(extra_filename);
	            savePlaylist(playlist,filename);
	        }
	        else if(action_cancel.equals(action)){
	            // cancelling is handled in onStartCommand
	        }
	    }
	}// onHandleIntent
	
	/**
	 * Returns null on cancellation, loader error, staleness, missing file or I/O failure, setting
	 * the status in the last four cases. With a one-day max age, a file modified 2 h ago loads.
	 * One modified 25 h ago, or with a future timestamp (negative age), is STALE.
	 */
	private Playlist loadPlaylist(final String filename,final long maxAgeMillis){
	            Playlist loaded = null;
	            loader=new Playlist.PlaylistLoader();
	            if(loader!=null){
	                try{
	                    // Taken before open, so the time spent opening the file is not counted in
	                    // the age.
	                    final long now=System.currentTimeMillis();
	                    loader.open(Audioplayer_1603167386_aaad5d726d_PlaylistManager.this,filename);
	                    // A cancel without a failure returns null and leaves the status at
	                    // LOADING; onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
	                    if (loader.isCancelled()||loader.isFailed()) {
	                        if(loader.isFailed()){
	                        	setStatus(PlaylistStatus.ERROR_LOADING);
	                        }
	                        return null;
	                    }
	                    // a max age of 0 or less disables the staleness check
	                    final long age=now-loader.timestamp;
	                    if ((maxAgeMillis>0)&&(age<0||age>maxAgeMillis)) {
	                    	setStatus(PlaylistStatus.STALE);
	                        return null;
	                    }
	                    // The file is read only after the staleness check passes, and AudioService
	                    // learns of the playlist before the loaded broadcast is sent.
	                    loaded=loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(loaded);
	                }
	                catch (FileNotFoundException e_) {
	                	setStatus(PlaylistStatus.NOT_FOUND);
	                }
	                catch(IOException e_){
	                	e_.printStackTrace();
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } // if (loader!=null)
	            
	    	return loaded;
	}
	
	/**
	 * Puts a new loader wrapping the playlist into the shared field, so a cancel can reach it,
	 * while onDestroy leaves it alone because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist,String filename){
    	try {
            // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error
            // broadcast without writing anything.
            if(playlist!=null&&filename!=null&&!"".equals(filename)){
                setStatus(PlaylistStatus.SAVING);
                loader=new Playlist.PlaylistLoader(playlist);
                if(loader!=null){
                    loader.write(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }
                else return;
            }
            else{
            	setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename,null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename,null);
        }
	}
	
	/**
	 * Sets the field and persists it with commit, which writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus ps){
        status=ps;
        persistStatus(persistence_key_status,ps);
	}
	
	private void persistStatus(final String key,final PlaylistStatus status){
        
        final SharedPreferences sp=Audioplayer_1603167386_aaad5d726d_PlaylistManager.this.getSharedPreferences(persistence_prefix, Context.MODE_PRIVATE);
        if(sp!=null){
	        final SharedPreferences.Editor editor=sp.edit();
	        if(editor!=null){
	            editor.putString(key,status.name());
	            editor.commit();
	        }
        }
    }
	
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus ps=PlaylistStatus.UNKNOWN;
        final SharedPreferences sp=context.getSharedPreferences(persistence_prefix,Context.MODE_PRIVATE);
        if(sp!=null&&sp.contains(persistence_key_status)){
           ps=PlaylistStatus.valueOf(sp.getString(persistence_key_status,PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }
	
	/**
	 * This and the next two helpers read the persisted status rather than the field, so they work
	 * from any component without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context){
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(final ContextWrapper context){
        final PlaylistStatus ps=readStatus(context);
        return ps==PlaylistStatus.LOADING||ps==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context){
        final PlaylistStatus ps=readStatus(context);
        return ps==PlaylistStatus.SAVING||ps==PlaylistStatus.EXPANDING;
    }
	
	/**
	 * A max age of 0 turns off the staleness check, so the file loads whatever its age.
	 */
	static Intent createLoadIntent(final Context context,final String filename){
        Intent intent = new Intent(action_load,null,context,Audioplayer_1603167386_aaad5d726d_PlaylistManager.class);
        intent.putExtra(extra_filename,filename);
        intent.putExtra(extra_max_age_millis,0L); // always load from storage
        return intent;
    }
	
	private void sendSavedBroadcast(final String filename){
        final Intent intent = new Intent();
        intent.setAction(broadcast_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_filename,filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra is always present, while the filename and playlist id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void sendErrorBroadcast(final String filename,final String playlistid){
        final Intent intent = new Intent();
        intent.setAction(broadcast_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_status,status.name());
        if(filename!=null) intent.putExtra(extra_filename,filename);
		if(playlistid!=null) intent.putExtra(extra_playlist_id,playlistid);
        broadcastManager.sendBroadcast(intent);
    }

}
