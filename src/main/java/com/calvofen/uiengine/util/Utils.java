/*
 * Offers a static helper that tells whether a reference is null.
 */
package com.calvofen.uiengine.util;

public class Utils {

    public static boolean isNULL(Object object) {
        return object == null;
    }
}
