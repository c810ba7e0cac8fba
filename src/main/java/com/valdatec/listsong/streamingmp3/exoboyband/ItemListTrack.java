/*
 * An immutable value holding a track's id, display name, stream URL and lyrics. The constructor
 * sets each field once, and the getters only read them back.
 */
package com.valdatec.listsong.streamingmp3.exoboyband;

import java.io.Serializable;

/**
 * One track of a playlist. It travels to PlayerService in the "SONGS" extra, so it is Serializable.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    /**
     * No argument is checked, so any field may be null, and its getter then returns null.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
