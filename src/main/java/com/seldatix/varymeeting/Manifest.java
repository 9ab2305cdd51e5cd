/*
 * Holds the custom permission name that restricts which senders can reach the broadcast receivers.
 */
package com.seldatix.varymeeting;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.seldatix.varymeeting.permission.C2D_MESSAGE";
    }
}
