package org.lansaza.weather

import functions.MapFunction

internal class RestoreWaiter internal constructor(private val store: SubscriptionStore) : MapFunction<Boolean, Boolean> {

    override fun apply(b: Boolean): Boolean {
        if (!store.isRestored) {
            for (i in 0..20) {
                if (store.isRestored) break
                try {
                    Thread.sleep(150)
                } catch (ex: InterruptedException) {
                }

            }
        }
        return store.isDebugEnabled
    }
}
