/*
 * Small working replacement of the NoNonsense file picker's Utils: turns the picker's file Uri
 * back into a File.
 */
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;

public class Utils {

    public static File getFileForUri(Uri uri) {
        return new File(uri.getPath());
    }
}
