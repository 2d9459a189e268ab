/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each status change is also written to private shared
 * preferences. A load reads a Playlist.PlaylistFile, checks its age, converts it to a Playlist and
 * stores it as the static current playlist. An expand uses that current playlist as the parent,
 * builds a new one from four string-array resources and can then save it. A cancel intent is acted
 * on in onStartCommand on the main thread, flagging and stopping whatever loader or builder the
 * worker is using.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598782677_d5109f56bc_PlaylistManager extends IntentService
{

	// Actions supported thru intents
	private static final String s_actionPrefix = "com.calvotro.popsmokesong.popsmoke.Audioplayer_1598782677_d5109f56bc.PlaylistManager.";
	/**
	 * Each action is the shared prefix plus a suffix, and getActionPrefix returns that prefix so
	 * other components can recognize intents meant for this service.
	 */
	private static final String s_actionLoad = s_actionPrefix + "action.LOAD";
	private static final String s_actionExpand = s_actionPrefix + "action.EXPAND";
	private static final String s_actionSave = s_actionPrefix + "action.SAVE";
	private static final String s_actionCancel = s_actionPrefix + "action.CANCEL";

	// Extra and broadcast data keys
	private static final String s_extraFilename = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.FILENAME";
	/**
	 * The load branch reads this as a long and uses 86,400,000 ms (24 × 60 × 60 × 1000) when it is
	 * absent, while createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final String s_extraMaxAgeMillisecs = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.MAX_AGE_MILLISECS";
  	/**
  	 * Each of these holds a string-array resource id, read as an int with default 0 and passed to
  	 * Resources.getStringArray in the expand branch.
  	 */
  	private static final String s_extraFilesResId = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.FILES_RES_ID";
	private static final String s_extraTitlesResId = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.TITLES_RES_ID";
	private static final String s_extraDescriptionsResId = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String s_extraTrackTypesResId = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string, otherwise saving after expanding
	 * is off.
	 */
	private static final String s_extraSaveAfterExpanding = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the name of the current status in error and not-loaded broadcasts.
	 */
	private static final String s_extraStatus = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.STATUS";
	private static final String s_extraPlaylistId = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	private static final String s_broadcastActionPrefix = "com.calvotro.popsmokesong.popsmoke.Audioplayer_1598782677_d5109f56bc.PlaylistManager.broadcast.";
	private static final String s_broadcastActionPlaylistLoaded = s_broadcastActionPrefix + "PLAYLIST_LOADED";
	private static final String s_broadcastActionPlaylistNotLoaded = s_broadcastActionPrefix + "PLAYLIST_NOT_LOADED";
	private static final String s_broadcastActionPlaylistExpanded = s_broadcastActionPrefix + "PLAYLIST_EXPANDED";
	private static final String s_broadcastActionPlaylistSaved = s_broadcastActionPrefix + "PLAYLIST_SAVED";
	private static final String s_broadcastActionError = s_broadcastActionPrefix + "ERROR";

	/**
	 * Obtained in onCreate, and every broadcast goes through it, so the send methods depend on
	 * onCreate having run.
	 */
	private LocalBroadcastManager m_broadcastManager;

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread; m_status is the in-memory copy of the persisted
	 * status.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;	
	/**
	 * One field serves both reading and writing, so onDestroy checks m_status to avoid cancelling
	 * a save in progress.
	 */
	private volatile Playlist.PlaylistFile m_loader;
	private volatile Playlist.PlaylistBuilder m_expander;
	/**
	 * Set only by a cancel intent; the load and expand branches test it once their work returns.
	 */
	private volatile boolean m_cancelled;		
	
	// Last playlist loaded or expanded by the manager
	private static Playlist m_currentPlaylist;

	public Audioplayer_1598782677_d5109f56bc_PlaylistManager()
	{
		super("Audioplayer_1598782677_d5109f56bc_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		m_currentPlaylist = playlist;
	}
	
	/**
	 * @return currentPlaylist Playlist last loaded or built by the manager
	 */
	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancel a running load unless saving
		if (m_status != PlaylistStatus.SAVING && m_loader != null && (m_loader.isReading() || m_loader.isWriting()))
		{
			m_loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Cancels a builder that has started or is still running, whatever the current status.
		if (m_expander != null && (m_expander.isStarted() || m_expander.isRunning()))
		{
			m_expander.cancel();
		}		
	    super.onDestroy();	    
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind queued work; super still queues the cancel intent, and
		// onHandleIntent ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (s_actionCancel.equals(action))
			{
				m_cancelled = true;
				if (m_loader != null)
				{
					m_loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (m_expander != null)
				{
					m_expander.cancel();
				}				
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (s_actionLoad.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(s_extraFilename);
				final long maxAgeInMillisecs = intent.getLongExtra(s_extraMaxAgeMillisecs, 86400000L); // Default 1 day old
				Playlist playlist = null;
								
				// Try to load playlist from persistent storage
				if (filename != null && !"".equals(filename)) 
				{
					playlist = loadPlaylist(filename, maxAgeInMillisecs);					
				} 
				else 
				{
					// Filename not given
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// The check comes after the read, so a playlist that loaded but was cancelled
				// meanwhile is dropped; m_loader.isCancelled also covers a cancel set by
				// onDestroy.
				if (m_cancelled || (m_loader != null && m_loader.isCancelled()) || (m_expander != null && m_expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;					
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						// Notify player that loading completed
						final Intent alertIntent = new Intent();
						alertIntent.setAction(s_broadcastActionPlaylistLoaded);
						alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see the new one.
						m_currentPlaylist = playlist;
						alertIntent.putExtra(s_extraFilename, filename);
						alertIntent.putExtra(s_extraPlaylistId, playlist.id);
						m_broadcastManager.sendBroadcast(alertIntent);
					}
				}
				else 
				{
					// Notify player that loading did not succeed
					final Intent alertIntent = new Intent();
					alertIntent.setAction(s_broadcastActionPlaylistNotLoaded);
					alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alertIntent.putExtra(s_extraStatus, m_status.name());
					alertIntent.putExtra(s_extraFilename, filename);
					m_broadcastManager.sendBroadcast(alertIntent);					
				}
			} 
			else if (s_actionExpand.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist parentPlaylist = m_currentPlaylist; // Copy to thread-safe local...						
				if (parentPlaylist != null)
				{
					final String parentPlaylistId = parentPlaylist.id;
					final int filesResId = intent.getIntExtra(s_extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(s_extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(s_extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(s_extraTrackTypesResId, 0);
					final String filename = intent.getStringExtra(s_extraFilename);
					// Example: an empty filename makes this false without reading the extra, while
					// a null filename reads the extra, and if it is true savePlaylist later
					// rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)? intent.getBooleanExtra(s_extraSaveAfterExpanding, false):false;
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, parentPlaylist.id);
						return;
					}
					else if (parentPlaylist != null)
					{						
						final Resources resources = getResources();
						if (resources != null)
						{						
							// The builder takes the parent's id and name, copies its description,
							// image, category and options, then expands the four resource arrays
							// into tracks.
							m_expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);
							if (m_expander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								m_expander.description = parentPlaylist.description;
								m_expander.imageName = parentPlaylist.imageName;
								m_expander.category = parentPlaylist.category;
								m_expander.options = parentPlaylist.options;								
								playlist = m_expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked only after build returns, so a cancelled expansion
					// never becomes the current playlist.
					if (m_expander != null && m_expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, parentPlaylistId);
						return;					
					}					
					if (playlist != null)
					{						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the parent playlist, not the new one, before
						// the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(parentPlaylist);
						if (playlist != null)
						{
							// Notify player that expanding completed
							final Intent alertIntent = new Intent();
							alertIntent.setAction(s_broadcastActionPlaylistExpanded);
							alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
							m_currentPlaylist = playlist;
							alertIntent.putExtra(s_extraPlaylistId, playlist.id);
							m_broadcastManager.sendBroadcast(alertIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving runs after the broadcast and moves the status from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} 
					else 
					{
						// Notify player that expanding did not succeed
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						sendErrorBroadcast(null, parentPlaylistId);
					}					
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor a playlist id to
					// attach.
					sendErrorBroadcast(null, null);					
				}
		
			} 
			else if (s_actionSave.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(s_extraFilename);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(m_currentPlaylist, filename);
			}
			else if (s_actionCancel.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, read error, stale file, missing file or IOException, leaving the
	 * status set accordingly (FRESH on success, STALE, NOT_FOUND or ERROR_LOADING), and notifies
	 * AudioService only on success.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;		
		m_loader = new Playlist.PlaylistFile();
		if (m_loader == null)
		{
			return playlist;
		}
		try 
		{
			// Load the playlist
			final long now = System.currentTimeMillis();
			m_loader.read(this, filename);
			if (m_loader.isCancelled() || m_loader.hasError())
			{
				return playlist;
			}			
			// Check age
			final long ageInMillisecs = now - m_loader.timestamp; // Time now minus time saved
			// Example with the default 86,400,000 ms: a file saved 100,000 ms ago is FRESH, one
			// with a timestamp in the future gives a negative age and is STALE, and a maximum of 0
			// accepts any age.
			if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs))
			{
				// Playlist is too old
				setStatus(PlaylistStatus.STALE);						
			}
			else
			{
				// Succeeded
				playlist = m_loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} 
		catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String saveFilename)
	{
		if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveFilename, null);
			return;
		}		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader with a writer; because the status is SAVING, onDestroy leaves this
		// write running.
		m_loader = new Playlist.PlaylistFile(playlistToSave);
		if (m_loader == null)
		{
			return;
		}
		try 
		{
			// Save the playlist
			m_loader.write(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(saveFilename);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveFilename, null);
		}
	}
	
	/**
	 * Every status change is written to preferences with commit, which is synchronous, so
	 * getStatus in other components reads the value just set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		m_status = status;
		saveStatus("STATUS", m_status);
	}

	
	// Persists the status under the given key in the manager's preferences
	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences appPrefs = getSharedPreferences("com.calvotro.popsmokesong.popsmoke.Audioplayer_1598782677_d5109f56bc.PlaylistManager", Context.MODE_PRIVATE);
		if (appPrefs != null)
		{
			final SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	} 
	
	/**
	 * Reads the persisted status through any ContextWrapper, so callers can query progress without
	 * binding to the service, and it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences appPrefs = contextWrapper.getSharedPreferences("com.calvotro.popsmokesong.popsmoke.Audioplayer_1598782677_d5109f56bc.PlaylistManager", Context.MODE_PRIVATE);
		if (appPrefs != null && appPrefs.contains("STATUS")) 
		{
			status = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Lets a caller avoid queueing a second load or expand while one is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * True while the playlist data may be about to change or be written.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(s_actionLoad, null, context,
				Audioplayer_1598782677_d5109f56bc_PlaylistManager.class);
		loadIntent.putExtra(s_extraFilename, filename);
		// A zero maximum age makes loadPlaylist accept the file regardless of its timestamp.
		loadIntent.putExtra(s_extraMaxAgeMillisecs, 0L);
		return loadIntent;
	}


	/**
	 * The saved broadcast carries only the filename, not the playlist id.
	 */
	private void sendSavedBroadcast(String filename)
	{
		final Intent alertIntent = new Intent();
		alertIntent.setAction(s_broadcastActionPlaylistSaved);
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra(s_extraFilename, filename);
		m_broadcastManager.sendBroadcast(alertIntent);					
	}
	
	/**
	 * Attaches the current status name so receivers can tell which step failed or was cancelled;
	 * filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		final Intent alertIntent = new Intent();
		alertIntent.setAction(s_broadcastActionError);
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra(s_extraStatus, m_status.name());
		if (filename != null) 
		{
			alertIntent.putExtra(s_extraFilename, filename);
		}
		if (playlistId != null) 
		{
			alertIntent.putExtra(s_extraPlaylistId, playlistId);
		}
		m_broadcastManager.sendBroadcast(alertIntent);					
	}

	/**
	 * Exposes the action prefix, since the full action strings are private.
	 */
	public static String getActionPrefix()
	{
		return s_actionPrefix;
	}
}
