package com.calvotro.popsmokesong.popsmoke;

/**
 * One track of a playlist: its title, the url it is fetched from, a description and its type.
 */
public class AudioItem {

    public final String title;
    public final String source;
    public final String description;
    public final String type;

    public AudioItem(String title, String source, String description, String type) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.type = type;
    }
}
