/*
 * Blocks the calling thread until the subscription store reports restored, checking up to 21 times
 * 150 ms apart (about 3.15 s), then returns the store's isDebugEnabled value.
 */
package org.lansaza.weather

import io.reactivex.rxjava3.functions.Function

internal class RestoreWaiter internal constructor(private val store: SubscriptionStore) : Function<Boolean, Boolean> {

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
