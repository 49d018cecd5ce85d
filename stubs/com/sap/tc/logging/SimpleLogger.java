/*
 * Stand-in for a logging library that can't be had: coded log entries written through the
 * location's java.util.logging logger, prefixed by category and message id.
 */
package com.sap.tc.logging;

public final class SimpleLogger {
    private SimpleLogger() {
    }

    public static void log(int severity, Category category, Location location, String messageId, String message) {
        log(severity, category, location, messageId, message, null);
    }

    public static void log(int severity, Category category, Location location, String messageId, String message,
                           Object[] args) {
        location.log(severity, category.name + " " + messageId + ": " + message, args, null);
    }

    public static void trace(int severity, Location location, String message) {
        location.log(severity, message, null, null);
    }
}
