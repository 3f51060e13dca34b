/*
 * Holds one framework-wide switch, logging, fixed off and read only through a static getter.
 */
package com.quadetix.yacose;

/**
 * Framework-wide settings.
 */
public final class Yacose {

    private static final boolean LOGGING_ENABLED = false;

    private Yacose() {
    }

    public static boolean isLoggingEnabled() {
        return LOGGING_ENABLED;
    }
}
