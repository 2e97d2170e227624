package org.lansaza.weather

import org.lansaza.lib.KLog

val TAG: String = KLog.makeLogTag(SubscriptionStore::class.java)
