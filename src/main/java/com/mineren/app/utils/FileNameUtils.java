package com.mineren.app.utils;

import android.text.TextUtils;

public class FileNameUtils {

    /**
     * The last segment of a path or address, without query or fragment, as it stands (a file's
     * name may hold a "%"; DownloadDialog decodes an address's name); "" for null or empty.
     */
    public static String getFileName(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl))
            return "";
        String name = pathOrUrl;
        // Fragment and query are removed before looking for the last slash.
        int cut = name.indexOf('#');
        if (cut >= 0)
            name = name.substring(0, cut);
        cut = name.indexOf('?');
        if (cut >= 0)
            name = name.substring(0, cut);
        // Because the query is already gone, "/v/a.mp4?r=/x" gives "a.mp4"; a path ending in "/"
        // gives "".
        name = name.substring(name.lastIndexOf('/') + 1);
        return name;
    }
}
