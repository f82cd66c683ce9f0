package com.mineren.app.models;

/**
 * One country: id, title and a subtitle (the logo's path for countries).
 */
public class ItemInfo {

    private int id;
    private String title;
    /**
     * A plain holder: id stays 0 and the strings stay null until they are set.
     */
    private String subtitle;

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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
