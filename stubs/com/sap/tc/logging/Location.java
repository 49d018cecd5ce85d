/*
 * Stand-in for a logging library that can't be had: a trace location over java.util.logging.
 * Messages are formatted with java.text.MessageFormat and their arguments.
 */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Location {
    final Logger logger;

    private Location(String name) {
        logger = Logger.getLogger(name);
    }

    public static Location getLocation(Class<?> type) {
        return new Location(type.getName());
    }

    public boolean beDebug() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean bePath() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean beInfo() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean beWarning() {
        return logger.isLoggable(Level.WARNING);
    }

    public void debugT(String message) {
        log(Severity.DEBUG, message, null, null);
    }

    public void debugT(String message, Object[] args) {
        log(Severity.DEBUG, message, args, null);
    }

    public void infoT(String message) {
        log(Severity.INFO, message, null, null);
    }

    public void infoT(String message, Object[] args) {
        log(Severity.INFO, message, args, null);
    }

    public void errorT(String message, Object[] args) {
        log(Severity.ERROR, message, args, null);
    }

    public void traceThrowableT(int severity, String message, Throwable t) {
        log(severity, message, null, t);
    }

    public void entering(String method) {
        log(Severity.PATH, "Entering " + method, null, null);
    }

    public void exiting(String method) {
        log(Severity.PATH, "Exiting " + method, null, null);
    }

    void log(int severity, String message, Object[] args, Throwable t) {
        Level level = Severity.toLevel(severity);
        if (logger.isLoggable(level)) {
            logger.log(level, args == null ? message : MessageFormat.format(message, args), t);
        }
    }
}
