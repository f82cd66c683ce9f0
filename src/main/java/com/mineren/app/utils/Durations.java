/*
 * Public, mutable duration value of 250 shared across the app.
 */
package com.mineren.app.utils;

public class Durations {
    public static long duration = 250;
}
