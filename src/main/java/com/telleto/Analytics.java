package com.telleto;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records errors and events in the log. The analytics service they would be sent to is not part
 * of this build; java.util.logging stands in for it.
 */
public class Analytics {
    private static final Logger LOG = Logger.getLogger(Analytics.class.getName());

    public static void reportException(String category, Exception e) {
        LOG.log(Level.WARNING, category, e);
    }

    public static void logException(String category, Exception e) {
        LOG.log(Level.WARNING, category, e);
    }

    public static void logError(String category, Exception e) {
        LOG.log(Level.SEVERE, category, e);
    }

    public static void logEvent(String category, String action, String label) {
        LOG.info(category + ": " + action + " " + label);
    }
}
