package com.calvotro.popsmokesong.popsmoke;

/**
 * One cached url: where its file is kept and how far its download has come.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String path = "";
    public String tempPath = "";
    public boolean keep;
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
