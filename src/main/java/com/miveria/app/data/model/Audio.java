/*
 * Holds one track. Gson fills the id, artist, title, duration and url from the VK fields named in
 * the annotations, and the constructor builds saved tracks from database rows. The two flags are
 * screen state kept on the object: the list code sets them and they are read when a row is bound.
 */
package com.miveria.app.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * One VK track as the audio methods return it, plus the list's playing and downloading flags.
 */
public class Audio {

    @SerializedName("id")
    private long mId;

    @SerializedName("artist")
    private String mAuthor;

    @SerializedName("title")
    private String mName;

    /**
     * In seconds.
     */
    @SerializedName("duration")
    private long mDuration;

    @SerializedName("url")
    private String mUrl;

    /**
     * These fields are not in the VK answer, so they stay false after parsing until the list marks
     * a track.
     */
    private boolean mIsPlaying;
    private boolean mIsDownloading;

    public Audio(long id, String author, String name, long duration, String url) {
        mId = id;
        mAuthor = author;
        mName = name;
        mDuration = duration;
        mUrl = url;
    }

    public long getId() {
        return mId;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getName() {
        return mName;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }
}
