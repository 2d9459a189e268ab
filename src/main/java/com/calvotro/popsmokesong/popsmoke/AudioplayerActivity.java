/*
 * Shows the playlist as a one-column list and plays its tracks through a bound audio cache
 * service, which it also starts so that downloads outlive the screen. Playlist results arrive as
 * local broadcasts. A missing playlist starts an expand request built from resource arrays, and
 * every other result rebuilds the track list from AudioService. A tap either loads a cached file
 * into a MediaPlayer or asks the cache to download it with a PendingIntent that comes back through
 * onNewIntent to play it. A long press reads the file's tags on a plain thread and posts the
 * result to the UI thread, where the nested callbacks fill the info fields shared by dialog 2 and
 * the now-playing line.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks above a now-playing line. A tap plays a track from the
 * audio cache, downloading it first when needed; a long press shows the track's info.
 *
 * Dialog 2 shows the track info, dialog 3 is the progress dialog shown while it is read.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Name of the saved playlist file, given to the playlist manager both in the load request from
     * onCreate and as EXTRA_FILENAME of the expand request.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Cache file chosen with selectFile as soon as the cache service connects.
     */
    static final String CACHE_FILE = "audiocache";
    /**
     * Action and extra of the intent that the download continuation sends back to this activity;
     * onNewIntent matches EXTRA_SOURCE against each track's source url.
     */
    static final String ACTION_PLAY = "com.calvotro.popsmokesong.popsmoke.AudioplayerActivity.action.PLAY";
    static final String EXTRA_SOURCE = "com.calvotro.popsmokesong.popsmoke.extra.SOURCE";

    // Columns of tracks on the screen it was designed for
    private static final int TRACK_COLUMNS = 1;

    // Set by AudioItemLoadListener when a track fails to load
    String loadErrorMessage;

    // The track info that dialog 2 shows
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoSource = "";
    /**
     * False after clearTrackInfo and true once a callback has filled the fields; refreshPlayer
     * only uses infoArtist while it is true.
     */
    boolean infoReady;

    /**
     * Backing list of the adapter; playlistReceiver clears and refills it, then calls
     * notifyDataSetChanged, since the number of tracks can change.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView nowPlayingView;
    private TrackLoader trackLoader;
    /**
     * At most one MediaPlayer is held: onTrackLoaded releases the old one before taking the new
     * one, and onDestroy releases the last.
     */
    private MediaPlayer player;
    private AudioItem playing;
    /**
     * Set the first time dialog 2 is created; the activity keeps managed dialogs, so later
     * showDialog(2) calls reuse this instance.
     */
    private AlertDialog infoDialog;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the service connects and again after it disconnects; play then does nothing, and
     * showTrackInfo treats every track as not downloaded.
     */
    private AudioCacheManager cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is an AudioCacheServiceBinder in this process, so the cast returns the
            // service itself, and the cache file is selected before any play request can reach it.
            cache = ((AudioCacheServiceBinder<AudioCacheManager>) binder).getService();
            cache.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no saved playlist the list is not rebuilt here; the expand request started
            // below answers with its own EXPANDED broadcast.
            if (Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            if (Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // The expanded copy replaces the playlist that was expanded
                AudioService.onPlaylistLoaded(Audioplayer_Main_PlaylistManager.getLoadedPlaylist());
            }
            // For every other action the list is rebuilt from whatever AudioService holds; with no
            // playlist there it ends up empty.
            tracks.clear();
            if (AudioService.getPlaylist() != null) {
                tracks.addAll(AudioService.getPlaylist().tracks);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        this.nowPlayingView = findViewById(R.id.now_playing);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(this.adapter);
        this.trackLoader = new TrackLoader(this);

        // Started as well as bound, so downloads go on when the screen goes away
        startService(new Intent("com.calvotro.popsmokesong.popsmoke.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // The receiver is registered before the load request is started, so the result broadcast
        // cannot go out while no receiver is listening.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        startService(Audioplayer_Main_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        unbindService(this.cacheConnection);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        super.onDestroy();
    }

    /**
     * A download started with AUTOPLAY comes back here once the track is in the cache.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_PLAY.equals(intent.getAction())) {
            String source = intent.getStringExtra(EXTRA_SOURCE);
            // Only the first track with a matching source is played; if the playlist no longer
            // holds that url, the intent is ignored.
            for (AudioItem item : this.tracks) {
                if (item.source.equals(source)) {
                    play(item);
                    break;
                }
            }
        }
    }

    /**
     * With no saved playlist, the playlist named by the resources is expanded from the track
     * arrays and saved.
     */
    private void expandPlaylist() {
        // An empty playlist with the resource id and name becomes the manager's loaded playlist
        // before the expand request starts; the receiver's EXPANDED branch later hands the
        // manager's loaded playlist to AudioService.
        Audioplayer_Main_PlaylistManager.setLoadedPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        Intent expand = new Intent(Audioplayer_Main_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_Main_PlaylistManager.class);
        expand.putExtra(Audioplayer_Main_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_Main_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_Main_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_Main_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(Audioplayer_Main_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expand.putExtra(Audioplayer_Main_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    /**
     * Plays a track from the cache, or has the cache download it and come back to play it.
     */
    void play(AudioItem item) {
        // A tap made before the service connects is dropped rather than queued.
        if (this.cache == null) {
            return;
        }
        if (this.cache.isDownloaded(item.source)) {
            // The last error is cleared first, so refreshPlayer stops showing it; a load listener
            // sets it again on failure codes -3 and -1.
            this.loadErrorMessage = null;
            this.trackLoader.load(this.cache.getFilePath(item.source), new AudioItemLoadListener(this, item));
            refreshPlayer();
        } else {
            // Not cached yet: the download is requested with overwrite off and autoplay on, and
            // the continuation brings ACTION_PLAY with the source back to onNewIntent.
            Intent again = new Intent(ACTION_PLAY, null, this, AudioplayerActivity.class);
            again.putExtra(EXTRA_SOURCE, item.source);
            // The source's hash is the request code, so each track gets its own PendingIntent; the
            // system ignores extras when comparing them, and FLAG_UPDATE_CURRENT refreshes the
            // extras of a matching one.
            PendingIntent autoplay = PendingIntent.getActivity(this, item.source.hashCode(), again, PendingIntent.FLAG_UPDATE_CURRENT);
            this.cache.downloadFile(item.source, false, true, autoplay);
        }
    }

    void onTrackLoaded(AudioItem item, LoadResult result) {
        // The previous player is released before the reference is replaced; the new player is
        // taken over from the result and started at once.
        if (this.player != null) {
            this.player.release();
        }
        this.player = result.player;
        this.playing = item;
        this.player.start();
    }

    /**
     * Opens dialog 3 and reads the track's tags on a background thread, then hands them to the
     * UI thread.
     */
    void showTrackInfo(final AudioItem item) {
        // The progress dialog stays up until a UI-thread callback calls removeDialog(3), which
        // also makes the next showDialog(3) build a fresh dialog.
        showDialog(3);
        // The path is worked out here on the UI thread, because onServiceDisconnected can set
        // cache to null; null means the track is not downloaded or no cache is bound.
        final String path = this.cache != null && this.cache.isDownloaded(item.source) ? this.cache.getFilePath(item.source) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no file there are no tags to read, so the info dialog shows only the title
                // and source.
                if (path == null) {
                    runOnUiThread(new ShowTrackInfoRunnable(AudioplayerActivity.this, item));
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // setDataSource throws IllegalArgumentException, a RuntimeException, for a
                    // path it cannot open; the catch below then shows the failure toast.
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo(
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // Fields, dialogs and views are only changed inside runOnUiThread, so the
                    // background thread never touches them directly.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoHandler(AudioplayerActivity.this, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoFailedRunnable(AudioplayerActivity.this));
                } finally {
                    try {
                        // The retriever is released on every path; release is declared to throw
                        // IOException, which is only printed.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Missing tags become empty strings, so neither the info text nor the infoArtist.length()
     * check in refreshPlayer meets null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Callers fill the fields after this reset, so values of an earlier track never mix with those
     * of the new one.
     */
    void clearTrackInfo() {
        this.infoTitle = "";
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        this.infoComment = "";
        this.infoSource = "";
        this.infoReady = false;
    }

    /**
     * Brings dialog 2 up to date with the info fields.
     */
    void updateTrackInfo() {
        // onCreateDialog reads the fields only the first time dialog 2 is built, and later
        // showings reuse it, so its message has to be set here before showDialog(2).
        if (this.infoDialog != null) {
            this.infoDialog.setMessage(trackInfoText());
        }
    }

    private String trackInfoText() {
        return getString(R.string.track_info_format, this.infoTitle, this.infoArtist, this.infoAlbum,
                this.infoGenre, this.infoComment, this.infoSource);
    }

    /**
     * Shows the playing track's title, with its artist once its info is ready, or the error of
     * the last load.
     */
    void refreshPlayer() {
        // Checked in order: a load error wins, then an empty line when nothing plays, then the
        // title with artist when the info belongs to the playing track and names an artist, else
        // the title alone. Example: playing source u with infoSource u and infoArtist X shows
        // now_playing_by with the title and X; with info for another url, only the title shows.
        if (this.loadErrorMessage != null) {
            this.nowPlayingView.setText(this.loadErrorMessage);
        } else if (this.playing == null) {
            this.nowPlayingView.setText("");
        } else if (this.infoReady && this.playing.source.equals(this.infoSource) && this.infoArtist.length() > 0) {
            this.nowPlayingView.setText(getString(R.string.now_playing_by, this.playing.title, this.infoArtist));
        } else {
            this.nowPlayingView.setText(this.playing.title);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Kept in infoDialog so that updateTrackInfo can change the message of this cached dialog
        // later.
        if (id == 2) {
            this.infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return this.infoDialog;
        }
        if (id == 3) {
            // Indeterminate, since reading tags reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The bound item is kept in the holder, so the click handlers act on this row's track
            // even after the holder is reused for another position.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(this.item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(this.item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /*
     * The track callbacks as the screen's two earlier forms, Audioplayer_Activity and
     * Audioplayer_1598783262_014e48358e, had them. The screen itself creates AudioItemLoadListener,
     * TrackInfoHandler, ShowTrackInfoRunnable and TrackInfoFailedRunnable.
     */

    static final class Audioplayer_Activity_LoadListener implements TrackLoader.LoadListener {

        final AudioplayerActivity audioPlayer;
        final AudioItem item;

        Audioplayer_Activity_LoadListener(AudioplayerActivity audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void onLoad(LoadResult result) {
            // Hands the loaded player and this item to onTrackLoaded, which starts playback.
            audioPlayer.onTrackLoaded(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Any other code leaves loadErrorMessage as play set it, null, so refreshPlayer shows
            // no error.
            if (code == -3 || code == -1) {
                audioPlayer.loadErrorMessage = message;
            }
        }
    }

    static final class Audioplayer_Activity_TrackInfoHandler implements TrackInfoCallback {

        final AudioplayerActivity audioPlayer;
        final AudioItem item;

        Audioplayer_Activity_TrackInfoHandler(AudioplayerActivity audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed first; clearTrackInfo drops infoReady, and the fields
            // are then rebuilt from this item and the tags alone.
            audioPlayer.removeDialog(3);

            audioPlayer.clearTrackInfo();

            audioPlayer.infoTitle = item.title;
            // A null TrackInfo gives empty tags, the same as a file without tags.
            if (trackInfo != null) {
                audioPlayer.infoArtist = trackInfo.artist;
                audioPlayer.infoAlbum = trackInfo.album;
                audioPlayer.infoGenre = trackInfo.genre;
            } else {
                audioPlayer.infoArtist = "";
                audioPlayer.infoAlbum = "";
                audioPlayer.infoGenre = "";
            }
            audioPlayer.infoComment = "";
            audioPlayer.infoSource = item.source;
            // updateTrackInfo runs before showDialog(2) so a cached dialog shows this track;
            // infoReady is set before refreshPlayer so the now-playing line can show the artist
            // when this item is the one playing.
            audioPlayer.updateTrackInfo();
            audioPlayer.infoReady = true;
            audioPlayer.refreshPlayer();
            audioPlayer.showDialog(2);
        }
    }

    static final class Audioplayer_Activity_ShowTrackInfoRunnable implements Runnable {

        final AudioplayerActivity audioPlayer;
        final AudioItem item;

        Audioplayer_Activity_ShowTrackInfoRunnable(AudioplayerActivity audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void run() {
            audioPlayer.removeDialog(3);
            audioPlayer.clearTrackInfo();
            // This refresh runs while infoReady is false, so the line falls back to the title; the
            // artist set below is empty, so a later refresh would show the same.
            audioPlayer.refreshPlayer();
            audioPlayer.infoTitle = item.title;
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
            audioPlayer.infoComment = "";
            audioPlayer.infoSource = item.source;
            audioPlayer.updateTrackInfo();
            audioPlayer.infoReady = true;
            audioPlayer.showDialog(2);
        }
    }

    static final class Audioplayer_Activity_TrackInfoFailedRunnable implements Runnable {

        final AudioplayerActivity audioPlayer;

        Audioplayer_Activity_TrackInfoFailedRunnable(AudioplayerActivity audioPlayer) {
            this.audioPlayer = audioPlayer;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; the info fields keep whatever they held before.
            audioPlayer.removeDialog(3);
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    static final class Audioplayer_1598783262_014e48358e_LoadListener implements TrackLoader.LoadListener {

        final AudioplayerActivity audioPlayer;
        final AudioItem audioItem;

        Audioplayer_1598783262_014e48358e_LoadListener(AudioplayerActivity audioPlayer, AudioItem audioItem) {
            this.audioPlayer = audioPlayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLoad(LoadResult result) {
            // Same hand-off to onTrackLoaded as Audioplayer_Activity_LoadListener.
            audioPlayer.onTrackLoaded(audioItem, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Keep the message for the failure codes -3 and -1
            if (code == -3 || code == -1) {
                audioPlayer.loadErrorMessage = message;
            }
        }
    }

    static final class Audioplayer_1598783262_014e48358e_TrackInfoHandler implements TrackInfoCallback {

        final AudioplayerActivity audioPlayer;
        final AudioItem audioItem;

        Audioplayer_1598783262_014e48358e_TrackInfoHandler(AudioplayerActivity audioPlayer, AudioItem audioItem) {
            this.audioPlayer = audioPlayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Same steps as Audioplayer_Activity_TrackInfoHandler with the fields set in another
            // order, which changes nothing, as they are all set before updateTrackInfo reads them.
            audioPlayer.removeDialog(3);
            audioPlayer.clearTrackInfo();
            audioPlayer.infoSource = audioItem.source;
            if (trackInfo != null) {
                audioPlayer.infoArtist = trackInfo.artist;
                audioPlayer.infoAlbum = trackInfo.album;
                audioPlayer.infoGenre = trackInfo.genre;
            } else {
                audioPlayer.infoArtist = "";
                audioPlayer.infoAlbum = "";
                audioPlayer.infoGenre = "";
            }
            audioPlayer.infoComment = "";
            audioPlayer.infoTitle = audioItem.title;
            audioPlayer.updateTrackInfo();
            audioPlayer.infoReady = true;
            audioPlayer.refreshPlayer();
            audioPlayer.showDialog(2);
        }
    }

    static final class Audioplayer_1598783262_014e48358e_ShowTrackInfoRunnable implements Runnable {

        final AudioplayerActivity audioPlayer;
        final AudioItem audioItem;

        Audioplayer_1598783262_014e48358e_ShowTrackInfoRunnable(AudioplayerActivity audioPlayer, AudioItem audioItem) {
            this.audioPlayer = audioPlayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as Audioplayer_Activity_ShowTrackInfoRunnable; the refresh again sees
            // infoReady false and shows the title only.
            audioPlayer.removeDialog(3);
            audioPlayer.clearTrackInfo();
            audioPlayer.refreshPlayer();
            audioPlayer.infoSource = audioItem.source;
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
            audioPlayer.infoComment = "";
            audioPlayer.infoTitle = audioItem.title;
            audioPlayer.updateTrackInfo();
            audioPlayer.infoReady = true;
            audioPlayer.showDialog(2);
        }
    }

    static final class Audioplayer_1598783262_014e48358e_TrackInfoFailedRunnable implements Runnable {

        final AudioplayerActivity audioPlayer;

        Audioplayer_1598783262_014e48358e_TrackInfoFailedRunnable(AudioplayerActivity audioPlayer) {
            this.audioPlayer = audioPlayer;
        }

        @Override
        public final void run() {
            // As in Audioplayer_Activity_TrackInfoFailedRunnable, the info fields are left as they
            // were.
            audioPlayer.removeDialog(3);
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
