/*
 * Exposes the C2D_MESSAGE permission name as a string constant, Manifest.permission.C2D_MESSAGE.
 */
package com.cymevia.ibcbetplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ol.mbplus.v2.permission.C2D_MESSAGE";
    }
}
