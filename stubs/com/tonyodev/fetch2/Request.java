// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): what to download and where.
package com.tonyodev.fetch2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    final String url;
    final String file;
    final int id;
    final Map<String, String> headers = new LinkedHashMap<>();
    EnqueueAction enqueueAction = EnqueueAction.REPLACE_EXISTING;
    NetworkType networkType = NetworkType.ALL;

    public Request(String url, String filePath) {
        this.url = url;
        this.file = filePath;
        // Fetch 2 hashes url and file separately, so its ids differ.
        this.id = (url + "\n" + filePath).hashCode();
    }

    /** Not kept: the queue runs first come, first served. */
    public void setPriority(Priority priority) {
    }

    public void setEnqueueAction(EnqueueAction action) {
        this.enqueueAction = action;
    }

    public void setNetworkType(NetworkType type) {
        this.networkType = type;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The id of the download this request makes: the same url and file give the same id. */
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Request{id=" + id + ", url=" + url + ", file=" + file + ", headers=" + headers + "}";
    }
}
