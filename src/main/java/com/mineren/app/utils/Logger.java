/*
 * Logging entry points whose bodies are empty, so every call discards its message and throwable.
 */
package com.mineren.app.utils;

public class Logger {

    public static void logMessage(String message) {
    }

    public static void logError(String message, Throwable tr) {
    }

    public static void logDebug(String message) {
    }
}
