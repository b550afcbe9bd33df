package com.ixrivia.xep.lib;

/**
 * Thrown when the formatter cannot be set up: a bad configuration value, an unknown output
 * format or a generator that cannot be built.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Exception cause) {
        super(message, cause);
    }
}
