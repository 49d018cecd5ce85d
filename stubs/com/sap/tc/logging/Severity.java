/*
 * Stand-in for a logging library that can't be had: severities as the callers pass them
 * (100 debug, 200 path, 300 info, 400 warning, 500 error), mapped onto java.util.logging levels.
 */
package com.sap.tc.logging;

import java.util.logging.Level;

public final class Severity {
    public static final int DEBUG = 100;
    public static final int PATH = 200;
    public static final int INFO = 300;
    public static final int WARNING = 400;
    public static final int ERROR = 500;

    private Severity() {
    }

    static Level toLevel(int severity) {
        if (severity >= ERROR) {
            return Level.SEVERE;
        } else if (severity >= WARNING) {
            return Level.WARNING;
        } else if (severity >= INFO) {
            return Level.INFO;
        } else if (severity >= PATH) {
            return Level.FINER;
        }
        return Level.FINE;
    }
}
