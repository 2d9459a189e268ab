/*
 * Holds a playlist's metadata and tracks, plus two helpers. PlaylistFile writes one playlist to an
 * app-private file with DataOutputStream and reads it back in the same field order. It reports
 * progress through a volatile state that another thread can poll, or set to CANCELLED to stop a
 * read. PlaylistBuilder collects tracks from parallel arrays, then copies its metadata and tracks
 * into a new Playlist unless it was cancelled.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata.
 */
public class Playlist {

    public final String id;
    public final String name;
    public String uuid;
    public String description;
    public String summary;
    public String imageName;
    public String category;
    public String options;
    public String author;
    /**
     * Mutable list filled after construction; PlaylistBuilder.build and PlaylistFile.read add to
     * it directly.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes one playlist in an app-private file, with the time it was written. Another
     * thread stops a read by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        /**
         * READY until the first read or write. After that it becomes DONE, unless a cancel came in
         * between, or ERROR after an IOException.
         */
        public enum FileState { READY, READING, WRITING, DONE, CANCELLED, ERROR }

        /**
         * Volatile so that a cancel written by another thread is seen by the per-track check in
         * read.
         */
        public volatile FileState state = FileState.READY;

        // When the file was written, in milliseconds since the epoch
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return this.state == FileState.READING;
        }

        public boolean isWriting() {
            return this.state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return this.state == FileState.ERROR;
        }

        /**
         * Returns the playlist given to the constructor or set by the last complete read, and null
         * if neither happened.
         */
        public Playlist toPlaylist(Context context) {
            return this.playlist;
        }

        /**
         * A missing file is a FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            this.state = FileState.READING;
            // The layout read here must match write exactly: a long timestamp, then nine UTF
            // strings in the order id, name, uuid, description, summary, imageName, category,
            // options, author, then an int track count, then four UTF strings per track.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                long written = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.uuid = in.readUTF();
                read.description = in.readUTF();
                read.summary = in.readUTF();
                read.imageName = in.readUTF();
                read.category = in.readUTF();
                read.options = in.readUTF();
                read.author = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancel is checked before each track. Returning here skips setting
                    // timestamp and playlist and also skips finish, so the state stays CANCELLED
                    // and the previous playlist is kept.
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Both fields change only once the whole file has parsed, so a failed read leaves
                // the earlier values.
                this.timestamp = written;
                this.playlist = read;
            } catch (IOException e) {
                // ERROR is set before rethrowing so that a polling thread sees the failure; finish
                // is not reached.
                this.state = FileState.ERROR;
                throw e;
            }
            finish();
        }

        public void write(Context context, String filename) throws IOException {
            this.state = FileState.WRITING;
            // The time is taken once and both stored and written first, so a later read of this
            // file restores the same value.
            this.timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                Playlist p = this.playlist;
                out.writeLong(this.timestamp);
                for (String text : new String[] { p.id, p.name, p.uuid, p.description, p.summary,
                        p.imageName, p.category, p.options, p.author }) {
                    // Null metadata is written as an empty string, so it reads back as an empty
                    // string rather than null.
                    out.writeUTF(text != null ? text : "");
                }
                out.writeInt(p.tracks.size());
                for (AudioItem track : p.tracks) {
                    out.writeUTF(track.title);
                    out.writeUTF(track.source);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                this.state = FileState.ERROR;
                throw e;
            }
            finish();
        }

        /**
         * Turns a finished read or write into DONE, but keeps CANCELLED if another thread set it
         * meanwhile.
         */
        private void finish() {
            if (this.state != FileState.CANCELLED) {
                this.state = FileState.DONE;
            }
        }
    }

    /**
     * Builds a playlist with one track for each file of the four parallel string arrays.
     */
    public static class PlaylistBuilder {

        private enum BuildState { NEW, STARTED, RUNNING, DONE }

        private final String id;
        private final String name;
        public String uuid;
        public String description;
        public String summary;
        public String imageName;
        public String category;
        public String options;
        public String author;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile BuildState state = BuildState.NEW;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.state = BuildState.STARTED;
            // The loop length comes from files alone, and a cancel stops it between tracks,
            // keeping the tracks already added. For example, three files and two titles give a
            // third track whose title is an empty string.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.state = BuildState.RUNNING;
                this.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            this.state = BuildState.DONE;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (this.cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(this.id, this.name);
            playlist.uuid = this.uuid;
            playlist.description = this.description;
            playlist.summary = this.summary;
            playlist.imageName = this.imageName;
            playlist.category = this.category;
            playlist.options = this.options;
            playlist.author = this.author;
            // The tracks are copied into the new playlist's own list, so later expand calls on
            // this builder do not change it; the AudioItem objects themselves are shared.
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }

        public boolean isStarted() {
            return this.state == BuildState.STARTED;
        }

        public boolean isRunning() {
            return this.state == BuildState.RUNNING;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        private static String at(String[] values, int i) {
            // Pads short arrays: an index past the end gives an empty string instead of throwing.
            return i < values.length ? values[i] : "";
        }
    }
}
