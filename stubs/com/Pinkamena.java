/*
 * Stand-in for com.Pinkamena, the class the app's ad calls go through: nothing can be derived of
 * it, so it does nothing.
 */
package com;

public class Pinkamena {

    public static void DianePie() {
    }
}
