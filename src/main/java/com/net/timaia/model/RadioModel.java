/*
 * Holds a radio station's fixed name, tags and link, plus mutable data about the song it plays
 * now, which other code fills in through the setters. getLinkRadio turns a playlist link into a
 * stream link by downloading the playlist with HttpClient, so it blocks the calling thread while
 * it downloads. getMetaData joins the artist and song into the line shown for the radio.
 */
package com.net.timaia.model;

import android.content.Context;
import android.text.TextUtils;

import unnamed.HttpClient;

/**
 * A radio station, and what is known of the song it plays now.
 */
public class RadioModel {

    private final String name;
    private final String tags;
    private final String linkRadio;
    private String song;
    private String artist;
    private String lyrics;
    /**
     * Likes and dislikes are Integer, so null stands for no data, which is what a title without
     * song data keeps.
     */
    private Integer likes;
    private Integer dislikes;
    private boolean voted;
    private String youtube;
    private String cifra;
    private boolean loadingSongData;

    public RadioModel(String name, String tags, String linkRadio) {
        this.name = name;
        this.tags = tags;
        this.linkRadio = linkRadio;
    }

    /**
     * The link to stream. A .pls or .m3u playlist is downloaded and its first stream link is
     * returned, or null when it can't be read.
     */
    public String getLinkRadio(Context context) {
        // Lower-cases the link and cuts it at the first ? or #, so a query or fragment does not
        // hide the extension: a link ending in radio.PLS?x=1 is checked as radio.pls. A plain link
        // is returned with its case unchanged.
        String path = linkRadio.toLowerCase().split("[?#]")[0];
        if (!path.endsWith(".pls") && !path.endsWith(".m3u"))
            return linkRadio;
        // A failed download or an answer other than 200 gives null, which is passed on as no
        // stream.
        String playlist = HttpClient.downloadString(linkRadio);
        if (playlist == null)
            return null;
        // Splits on LF or CRLF and returns the first line that is an http or https link once any
        // FileN= prefix is dropped, so File1=<link> yields <link>; headers, Title lines and
        // comments do not match and are skipped.
        for (String line : playlist.split("\r?\n")) {
            // .pls lines read FileN=<link>, .m3u lines are the link itself
            String link = line.replaceFirst("^(?i)File\\d+=", "").trim();
            if (link.matches("(?i)https?://.+"))
                return link;
        }
        // A playlist with no http or https line gives null, the same as a failed download.
        return null;
    }

    public String getMetaData() {
        // With a null or empty artist only the song is shown, and that may be null; otherwise
        // artist A and song B give "A - B".
        return TextUtils.isEmpty(artist) ? song : artist + " - " + song;
    }

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public void setDislikes(Integer dislikes) {
        this.dislikes = dislikes;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getCifra() {
        return cifra;
    }

    public void setCifra(String cifra) {
        this.cifra = cifra;
    }

    public boolean isLoadingSongData() {
        return loadingSongData;
    }

    public void setLoadingSongData(boolean loadingSongData) {
        this.loadingSongData = loadingSongData;
    }
}
