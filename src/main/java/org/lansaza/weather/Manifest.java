/*
 * Final class with an empty nested permission class; it declares no constants.
 */
package org.lansaza.weather;

public final class Manifest {

    public static final class permission {
    }
}
