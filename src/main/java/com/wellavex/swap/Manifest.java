/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.wellavex.swap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.wellavex.swap.permission.C2D_MESSAGE";
    }
}
