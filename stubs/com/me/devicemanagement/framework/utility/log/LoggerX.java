// Stand-in for the host framework's named logger, written over java.util.logging.
package com.me.devicemanagement.framework.utility.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named java.util.logging logger. debug logs at FINE; exception logs at SEVERE with the stack
 * trace.
 */
public class LoggerX {

    private final Logger logger;

    public LoggerX(String name) {
        this.logger = Logger.getLogger(name);
    }

    public String getName() {
        return logger.getName();
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warning(String message) {
        log(Level.WARNING, message, null);
    }

    public void severe(String message) {
        log(Level.SEVERE, message, null);
    }

    public void exception(String message, Throwable exception) {
        log(Level.SEVERE, message, exception);
    }

    private void log(Level level, String message, Throwable exception) {
        // The logger's name stands as the record's source, in place of this class.
        logger.logp(level, logger.getName(), null, message, exception);
    }

    @Override
    public String toString() {
        return getName();
    }
}
