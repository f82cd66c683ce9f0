package com.mineren.app.models;

import org.json.JSONObject;

/**
 * One home section: its label, its view type and its own data (e.g. "rq" or "msg").
 */
public class AppConfig {

    private String label;
    private int type;
    /**
     * ShimmerStripHolder reads "rq" from this. A missing key is caught there, and that section
     * never loads.
     */
    private JSONObject data;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
