/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, driven by
 * intents whose action and extra keys are built from fixed prefixes. Loading reads a playlist file
 * and rejects it when its stored timestamp is too old. Expanding rebuilds the currently loaded
 * playlist from four string-array resources, and saving writes a playlist back to a file. Results
 * go out as local broadcasts, and the last loaded or expanded playlist is kept in a static field
 * shared across service instances. Each status change is also written to shared preferences, so
 * other components can query progress through the static status helpers.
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

/**
 * onHandleIntent runs jobs in order on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the fields both sides touch are volatile.
 */
public class Audioplayer_Main_PlaylistManager extends IntentService
{


	private static final String action_prefix = "com.calvotro.popsmokesong.popsmoke.Audioplayer_1598745917_7752d64156.PlaylistManager.";

	private static final String extra_prefix = "com.calvotro.popsmokesong.popsmoke.PlaylistManager.";

	public static String getActionPrefix()
	{
		return action_prefix;
	}

	/**
	 * Broadcast actions sit under action_prefix + "broadcast.", so they never collide with request
	 * actions under action_prefix + "action.".
	 */
	private static final String action_broadcast_prefix = action_prefix + "broadcast.";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = action_broadcast_prefix + "PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = action_broadcast_prefix + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = action_broadcast_prefix + "PLAYLIST_SAVED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = action_broadcast_prefix + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_ERROR = action_broadcast_prefix + "ERROR";




	public static final String ACTION_LOAD = action_prefix + "action.LOAD";

	public static final String ACTION_EXPAND = action_prefix + "action.EXPAND";

	public static final String ACTION_SAVE = action_prefix + "action.SAVE";

	public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";



	public static final String EXTRA_FILENAME = extra_prefix + "extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "extra.MAX_AGE_MILLISECS";


	/**
	 * These four resource IDs are read with a default of 0 when the extra is missing.
	 */
	public static final String EXTRA_FILES_RES_ID = extra_prefix + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = extra_prefix + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = extra_prefix + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID";



	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing shown resets it,
	 * so once set, later load and expand jobs in this instance report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a service instance; load and expand replace it, and expand and save
	 * read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Holds the file reader or writer of the current job so that cancel and onDestroy can flag it;
	 * each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Mirrors the value persisted by setStatus, and broadcastError sends its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



	public Audioplayer_Main_PlaylistManager()
	{
		// This name is handed to IntentService for its worker thread.
		super("Audioplayer_1598745917_7752d64156_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any read or expansion still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isReading() || playlistLoader.isWriting())
			{
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			{
				if (playlistExpander.isStarted() || playlistExpander.isRunning())
				{
					playlistExpander.cancel();
				}
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs before the intent is queued, so a cancel reaches a job already running on
			// the worker; the cancel intent is still passed to super and later reaches
			// onHandleIntent, which ignores it.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// When the extra is absent the limit is 86400000 ms, which is 24 hours;
				// createLoadIntent always sends 0 instead.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && ! "".equals(filename))
				{
					playlist = loadPlaylist(filename, max_age_millisecs);
				}
				else
				{
					// A null filename is left out of the error broadcast, while an empty one is
					// sent as is.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Loading may have been cancelled meanwhile
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// With no cancellation, a null playlist leaves the status at STALE, NOT_FOUND or
				// ERROR_LOADING, or still at LOADING if the reader flagged an error without
				// throwing; receivers tell these apart by EXTRA_STATUS.
				if (playlist == null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver that calls
					// getLoadedPlaylist gets this playlist; the status stays FRESH.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so later reassignment does not change the source
				// of this job.
				final Playlist playlist = loadedPlaylist;
				Playlist expanded_playlist = null;
				String playlist_id = null;
				if (playlist != null)
				{
					playlist_id = playlist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For example, filename "" gives false whatever the flag says; with a null
				// filename the flag decides, and savePlaylist then reports ERROR_SAVING.
				final boolean save_after_expanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						// The builder gets id and name here, and the next lines copy the remaining
						// metadata, so the expanded playlist keeps the source's identity and
						// descriptive fields.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							final String[] files_arr  = resources.getStringArray(files_res_id);
							final String[] titles_arr  = resources.getStringArray(titles_res_id);
							final String[] descriptions_arr  = resources.getStringArray(descriptions_res_id);
							final String[] track_types_arr  = resources.getStringArray(track_types_res_id);
							playlistExpander.uuid = playlist.uuid;
							playlistExpander.description = playlist.description;
							playlistExpander.summary = playlist.summary;
							playlistExpander.imageName = playlist.imageName;
							expanded_playlist = playlistExpander.expand(files_arr, titles_arr, descriptions_arr, track_types_arr).build();
						}
					}
				}
				// Catches a cancel that arrived from the main thread while expand was running.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (expanded_playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (expanded_playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist before the broadcast, so receivers read the
					// expanded version.
					loadedPlaylist = expanded_playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save_after_expanding)
				{
					// Runs in the same worker job, so the status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					savePlaylist(expanded_playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; if nothing was loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the read completes without cancellation or error and the file
	 * is fresh; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the read, so time spent reading is not counted in the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if ((! playlistLoader.isCancelled()) && (! playlistLoader.hasError()))
				{
					final long age = now - playlistLoader.timestamp;
					// Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit and the file is STALE; a timestamp in the future gives
					// a negative age and is STALE too; a limit of 0 skips the check.
					if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces the field so that cancel can still reach it, while onDestroy
			// leaves it alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private static final String PREFS_NAME = "com.calvotro.popsmokesong.popsmoke.Audioplayer_1598745917_7752d64156.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Updates the in-memory field first, then persists it so that other components see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// setStatus returns sees the new value.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Reads the persisted status rather than the live field, so any component with a context can
	 * call it without the service running; it returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each of these helpers is a thin comparison over getStatus, so each reflects the last
	 * persisted status of any instance.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent aimed at this service, ready for startService, with the staleness
	 * check turned off.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		final Intent intent = new Intent(
			ACTION_LOAD,
			null,
			ctx,
			Audioplayer_Main_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}




	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS tells receivers which stage failed or was cancelled; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
