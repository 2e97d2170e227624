/*
 * Builds a file-private log tag for SubscriptionStore through KLog.tagFor.
 */
package org.lansaza.weather

import org.lansaza.lib.KLog

private val TAG: String = KLog.tagFor(SubscriptionStore::class.java)
