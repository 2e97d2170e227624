/*
 * Declares only a logging tag for this class, built with KLog.tagFor.
 */
package org.lansaza.lib.utils;

import org.lansaza.lib.KLog;

public class MathHelper {
    private static final String TAG = KLog.tagFor(MathHelper.class);

}
