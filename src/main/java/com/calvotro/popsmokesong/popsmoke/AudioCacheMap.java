/*
 * Keeps an oldest-first map from url keys to CacheItem records, capped by capacity. The setters
 * create missing entries through entry(), which goes through put(). Once the size passes the
 * capacity, put() drops one older entry that is not kept, deletes its file and reports the
 * deletion to deleteListener. Lookups for absent keys return CacheItem.empty() instead of null.
 * save and load share a binary layout written in a fixed field order, so the two must change
 * together.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Map of urls to cached files, oldest first, bounded by its capacity. Past the capacity the oldest
 * entry that is not kept is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDelete(String from, String to, boolean success);
    }

    /**
     * Capacity 0 makes every put go over the limit. For example, after putting A and then B, A is
     * dropped unless it is kept, so this map holds only its newest entry plus kept ones.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus after the lock is released, so a listener never runs while holding this
     * map's monitor.
     */
    public AudioCacheManager.StatusListener statusListener;
    public MapDeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order is the age order that eviction walks; putting a key again does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder where downloads are kept. Maps are made without a Context, so it is taken from
     * java.io.tmpdir, which Android points at the app's cache folder.
     */
    public String getCurrentFile() {
        return new File(System.getProperty("java.io.tmpdir"), "audiocache").getPath();
    }

    public synchronized boolean hasFile(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Needs both the flag and the file on disk, so a file removed outside the map reads as not
     * downloaded.
     */
    public boolean isDownloaded(String key) {
        return getItem(key).downloaded && new File(getFilePath(key)).exists();
    }

    /**
     * The entry's path, or for a url without one a file name made from the url, so the same url
     * always gives the same file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        // A name-based UUID depends only on the bytes of the url, so the fallback name is stable
        // across runs.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCurrentFile(), name).getPath();
    }

    public String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized void setKeep(String key, boolean keep) {
        entry(key).keep = keep;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.status = status;
            // Only DOWNLOADED touches the flag; other statuses leave an earlier true in place.
            if (status == CacheItem.CacheStatus.DOWNLOADED) {
                item.downloaded = true;
            }
        }
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Runs as two separate locked steps, so another thread can see the new progress before the new
     * status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // Copies under the other map's lock, then inserts under this one, so both locks are never
        // held at once. Merged items can evict this map's older entries.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!this.items.containsKey(item.key)) {
                    put(item);
                }
            }
        }
    }

    public void save(Context context, String filename, CancelSignal signal) throws IOException {
        List<CacheItem> entries;
        synchronized (this) {
            entries = new ArrayList<>(this.items.values());
        }
        // Layout: an int count, then for each entry its key, path and tempPath as UTF, keep and
        // downloaded as booleans, progress as int and the status name. writeUTF rejects null, so
        // path and tempPath must be non-null.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (CacheItem item : entries) {
                if (signal.isCancelled()) {
                    return;
                }
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.tempPath);
                out.writeBoolean(item.keep);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Reads a map written by save. A missing file is a FileNotFoundException.
     */
    public void load(Context context, String filename, CancelSignal signal) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // A zero or negative count gives an empty map. An unknown status name makes valueOf
            // throw.
            for (int count = in.readInt(); count > 0; count--) {
                if (signal.isCancelled()) {
                    return;
                }
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                item.keep = in.readBoolean();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                synchronized (this) {
                    // Entries go in in file order, so age order is restored and eviction applies
                    // while loading. For example, with capacity 2 and three unkept entries saved,
                    // the first is dropped and its file deleted.
                    put(item);
                }
            }
        }
    }

    /**
     * Creating an entry can evict a different one.
     */
    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem added) {
        this.items.put(added.key, added);
        if (this.items.size() <= this.capacity) {
            return;
        }
        // Removes at most one entry per put. If every other entry is kept, the size stays above
        // the capacity.
        Iterator<CacheItem> oldest = this.items.values().iterator();
        while (oldest.hasNext()) {
            CacheItem item = oldest.next();
            if (!item.keep && item != added) {
                // The path is read before removal, because afterwards getFilePath would fall back
                // to the url-derived name instead of the stored path.
                File file = new File(getFilePath(item.key));
                oldest.remove();
                if (file.exists()) {
                    boolean success = file.delete();
                    // Only called when a file existed to delete.
                    if (this.deleteListener != null) {
                        this.deleteListener.onDelete(item.key, file.getPath(), success);
                    }
                }
                return;
            }
        }
    }
}
