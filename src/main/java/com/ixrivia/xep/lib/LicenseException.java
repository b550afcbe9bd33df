package com.ixrivia.xep.lib;

/**
 * Thrown when a feature is used that the installation is not licensed for.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
