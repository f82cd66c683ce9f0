/*
 * A plain holder for one list entry: its id, title, badge text and two poster addresses. Setters
 * fill it from a JSON item, and the lists and the details screen read it back. It is Serializable
 * so it can travel as an Intent extra, and every field is an int or a String.
 */
package com.mineren.app.models;

import java.io.Serializable;

/**
 * One movie of a list; travels to the details screen in an Intent under "extra_obj".
 */
public class MediaItem implements Serializable {

    private int id;
    private String title;
    private String badge;
    /**
     * Filled from the JSON field "poster.l" and loaded by Picasso on the details screen.
     */
    private String posterLarge;
    private String posterSmall;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getPosterLarge() {
        return posterLarge;
    }

    public void setPosterLarge(String posterLarge) {
        this.posterLarge = posterLarge;
    }

    public String getPosterSmall() {
        return posterSmall;
    }

    public void setPosterSmall(String posterSmall) {
        this.posterSmall = posterSmall;
    }
}
