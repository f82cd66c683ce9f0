// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): why a request or download failed.
package com.tonyodev.fetch2;

public enum Error {
    UNKNOWN,
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST,
    NO_STORAGE_SPACE,
    /** The server answered with a status of 400 or more. */
    HTTP_ERROR,
    /** The connection, the transfer or the file failed. */
    IO_ERROR;

    /**
     * An exception naming this error; the throwable that caused a failed download goes to the
     * listener's onError alongside the error.
     */
    public Throwable getThrowable() {
        return new Exception("Fetch error: " + name());
    }
}
