/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved file and, if it is young
 * enough, makes it the static current playlist; an expand rebuilds the current playlist from
 * string-array resources named by id extras and may then save it; a save writes the current
 * playlist to a named file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can check progress through the static readStatus helpers.
 * Cancel intents are handled in onStartCommand on the main thread, which flags the in-flight file
 * or builder that the worker checks afterwards.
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

public class Audioplayer_1598783262_014e48358e_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread; playlistFile and playlistBuilder hold the
	 * running read, write or expansion so a cancel can reach it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true in this class, so once a cancel arrives it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into SharedPreferences by setStatus; its name is also sent with error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private final static String ACTION_PREFIX = "com.calvotro.popsmokesong.popsmoke.Audioplayer_1598783262_014e48358e.PlaylistManager.";
	private final static String PREFERENCES_NAME = "com.calvotro.popsmokesong.popsmoke.Audioplayer_1598783262_014e48358e.PlaylistManager";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String FILENAME_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.FILENAME";
	private final static String FILES_RES_ID_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.FILES_RES_ID";
	private final static String TITLES_RES_ID_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.TITLES_RES_ID";
	private final static String TRACK_TYPES_RES_ID_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String MAX_AGE_MILLISECS_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_ID_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_KEY = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.extra.STATUS";
	private final static String STATUS_PREF_KEY = "STATUS";

	/**
	 * Shared by every caller in the process: loads and expands replace it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * BROADCAST_PREFIX is built from this prefix, so callers can use it to recognise both the
	 * actions and the broadcasts of this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public Audioplayer_1598783262_014e48358e_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1598783262_014e48358e_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because it needs the service as a Context; every broadcast in this class
		// goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a running read, or a write that is not part
		// of a save, is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && (this.playlistFile.isReading() || this.playlistFile.isWriting()))
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if ((this.playlistBuilder != null) && (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning()))
			this.playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here before queuing, because the worker runs intents in order and would only see
		// the cancel after the current request had finished.
		boolean isBeingCancelled = ((intent != null) && ACTION_CANCEL.equals(intent.getAction()));
		if (isBeingCancelled)
		{
			this.cancelled = true;
			if (this.playlistFile != null)
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (this.playlistBuilder != null)
				this.playlistBuilder.cancel();
			// stopSelf leads to onDestroy, which cancels again anything still running.
			this.stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String operationName;
		String filename;
		Resources resources;
		long maxAgeMillisecs;
		int playlistResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int typesResourceId;
		boolean saveAfterExpanding;
		String[] playlist;
		String[] titles;
		String[] descriptions;
		String[] types;
		Intent broadcast;
		Playlist expandedPlaylist;
		String currentPlaylistId;
		Playlist originalPlaylist;

		if (intent != null)
		{
			// Gets data from the incoming Intent
			operationName = intent.getAction();
			if (ACTION_LOAD.equals(operationName))
			{
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME_KEY);
				// Defaults to one day.
				maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);
				originalPlaylist = null;
				// Check for a non-empty filename argument.
				if ((filename != null) && !"".equals(filename))
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
					// LOADING when the file reports a cancel or an error; a null result therefore
					// sends PLAYLIST_NOT_LOADED carrying that status.
					originalPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Broadcast appropriate message if operation was cancelled.
					if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()))
					{
						// Checked before the result, so a playlist returned while a cancel was
						// arriving is dropped rather than published.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (originalPlaylist != null)
					{
						if (originalPlaylist != null)
						{
							// Broadcast a local intent that the playlist was loaded.
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch it at once
							// through getCurrentPlaylist.
							Audioplayer_1598783262_014e48358e_PlaylistManager.currentPlaylist = originalPlaylist;
							broadcast.putExtra(FILENAME_KEY, filename);
							broadcast.putExtra(PLAYLIST_ID_KEY, originalPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Broadcast a local intent that the playlist was not loaded.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_KEY, this.status.name());
						broadcast.putExtra(FILENAME_KEY, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached for a null or empty filename; no file is touched.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(operationName))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; otherwise the else branch reports ERROR_EXPANDING with no id.
				originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					currentPlaylistId = originalPlaylist.id;
					expandedPlaylist = null;
					// A missing extra defaults to 0, which is not a valid resource id, so the
					// caller must supply all four array ids.
					playlistResourceId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					titlesResourceId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					typesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					filename = intent.getStringExtra(FILENAME_KEY);
					// A null filename still passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					// Check that we haven't been cancelled.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						resources = this.getResources();
						if (resources != null)
						{
							// Stored in the field before expanding so a cancel arriving during
							// expand can reach the builder.
							this.playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (this.playlistBuilder != null)
							{
								playlist = resources.getStringArray(playlistResourceId);
								titles = resources.getStringArray(titlesResourceId);
								descriptions = resources.getStringArray(descriptionsResourceId);
								types = resources.getStringArray(typesResourceId);
								// These values are copied from the original playlist because the
								// builder only gets the id and name.
								this.playlistBuilder.description = originalPlaylist.description;
								this.playlistBuilder.imageName = originalPlaylist.imageName;
								this.playlistBuilder.author = originalPlaylist.author;
								this.playlistBuilder.category = originalPlaylist.category;
								expandedPlaylist = this.playlistBuilder.expand(playlist, titles, descriptions, types).build();
							}
						}
					}
					// Check whether the expansion was cancelled.
					if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// Receives the original playlist, not the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (expandedPlaylist != null)
							{
								// Broadcast a local intent that the playlist was expanded.
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast and before the optional save,
								// which writes the expanded playlist.
								Audioplayer_1598783262_014e48358e_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcast.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding)
							{
								// Saving moves the status on from EXPANDED to SAVING and then
								// SAVED or ERROR_SAVING.
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, currentPlaylistId);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(operationName))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_KEY));
			}
			else if (ACTION_CANCEL.equals(operationName))
			{
				// Cancel intents also reach this method after onStartCommand()
				// has handled them.
			}
		}
	}

	/**
	 * Keeps the PlaylistFile in a field while reading so a cancel or onDestroy can mark it
	 * cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();

		if (this.playlistFile != null)
		{
			try
			{
				// Taken before reading, so the time the read itself takes does not count towards
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				this.playlistFile.read(this, filename);
				if (this.playlistFile.isCancelled() || this.playlistFile.hasError())
				{
					// Deliberately empty.  We return a null playlist, but set no status code.
				}
				else
				{
					long ageOfPlaylistMillisecs = currentTime - this.playlistFile.timestamp;
					// If maxAgeMillisecs is not positive, any saved playlist is considered valid.
					if ((maxAgeMillisecs <= 0) || ((ageOfPlaylistMillisecs >= 0) && (ageOfPlaylistMillisecs <= maxAgeMillisecs)))
					{
						playlist = this.playlistFile.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// There is no saved offline playlist.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first; every
				// other read failure ends here.
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Starts as true so that every path that does not complete the write reports ERROR_SAVING.
		boolean error = true;

		if ((playlist != null) && ((filename != null) && !"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this file alone, so the write is not marked
			// cancelled.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile != null)
			{
				try
				{
					this.playlistFile.write(this, filename);
					error = false;
					this.setStatus(PlaylistStatus.SAVED);
					// Broadcast a local intent that the playlist was saved.
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (error)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Sets and persists the status of the playlist manager.
	 * 
	 * @param newStatus
	 *            The new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Assigns the current state to the state passed in
		this.status = newStatus;
		// Writes the value to SharedPreferences
		persistStatus(STATUS_PREF_KEY, this.status);
	}

	/**
	 * commit writes synchronously on the calling thread, normally the worker thread here, before
	 * the next step runs.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// Writes the value to SharedPreferences
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Since the status is persisted, these checks report the last recorded status even when no
	 * instance of the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598783262_014e48358e_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_KEY, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return loadIntent;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast;
		// Broadcast a local intent that the playlist was saved.
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status name tells receivers which operation failed; filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_KEY, this.status.name());
		if (filename != null)
			broadcast.putExtra(FILENAME_KEY, filename);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_ID_KEY, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
