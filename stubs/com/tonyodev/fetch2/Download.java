// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): one download of the list.
package com.tonyodev.fetch2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Fetch keeps its own instances; listeners and callbacks get copies taken at the event.
 */
public class Download implements Cloneable {
    int id;
    String url;
    String file;
    Map<String, String> headers = new LinkedHashMap<>();
    NetworkType networkType = NetworkType.ALL;
    Status status = Status.NONE;
    long downloaded;
    long total = -1;
    long created;
    /** With parallel ranges, the next byte each range reads; null for one stream. */
    long[] parts;
    /** Whether onQueued(download, true) was sent for the current wait on Wi-Fi. */
    boolean waitingOnNetwork;

    /** A snapshot; the headers are never changed once the download is made. */
    Download copy() {
        try {
            Download d = (Download) clone();
            d.parts = parts == null ? null : parts.clone();
            return d;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** The path of the file. */
    public String getFile() {
        return file;
    }

    public long getDownloaded() {
        return downloaded;
    }

    /** -1 when unknown. */
    public long getTotal() {
        return total;
    }

    public Status getStatus() {
        return status;
    }

    /** Progress in percent, -1 when the total is unknown. */
    public int getProgress() {
        if (total <= 0) return status == Status.COMPLETED ? 100 : -1;
        return (int) (downloaded * 100 / total);
    }

    /** Time created, in milliseconds. */
    public long getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return "Download{id=" + id + ", url=" + url + ", file=" + file + ", status=" + status
                + ", downloaded=" + downloaded + ", total=" + total + "}";
    }
}
