/*
 * Loads the native local-config-lib library when the class is initialized, and its private
 * constructor prevents instances.
 */
package org.lansaza.lib.config;

/**
 * Local config helper
 */
public class LocalConfigHelper {

    static {
        System.loadLibrary("local-config-lib");
    }

    private LocalConfigHelper() {
    }
}
