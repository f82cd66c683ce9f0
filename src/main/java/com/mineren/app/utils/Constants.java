/*
 * Holds one encoded string in a package-visible static field set by a static initializer.
 */
package com.mineren.app.utils;

public class Constants {
    static String adActivityName;

    static {
        adActivityName = "GHY29tLmdvb2dsZS5hbmRyb2lkLmdtcy5hZHMuQWRBY3Rpdml0eQ==";
    }
}
