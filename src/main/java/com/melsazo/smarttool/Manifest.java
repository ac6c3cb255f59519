/*
 * Holds a permission name string for the app's flashlight feature.
 */
package com.melsazo.smarttool;

/**
 * Permission helper class
 *
 */

public final class Manifest {
    public static final class permission {
        /**
         * 手电筒
         */
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
