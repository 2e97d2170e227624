/*
 * Empty final class that declares no fields or methods, only the implicit default constructor.
 */
package org.lansaza.lib.extensions;

public final class Extensions {
}
