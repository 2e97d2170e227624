package org.lansaza.weather

import org.lansaza.lib.KLog

internal val TAG: String = KLog.makeLogTag(SubscriptionSettingsActivity::class.java)
