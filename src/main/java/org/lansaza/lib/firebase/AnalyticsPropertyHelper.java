/*
 * Non-instantiable class whose only member is a private constructor.
 */
package org.lansaza.lib.firebase;

public class AnalyticsPropertyHelper {
    private AnalyticsPropertyHelper() {}
}
