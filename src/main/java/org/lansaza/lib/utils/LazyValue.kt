/*
 * Creates a value from the argument of the first getValue call and caches it. Later calls return
 * the cache and ignore their argument, and locking makes concurrent first calls share one result.
 */
package org.lansaza.lib.utils

open class LazyValue<T, A>(creator: (A) -> T) {
    // Released once the value has been created
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var cachedValue: T? = null

    fun getValue(arg: A): T {
        return cachedValue ?: synchronized(this) {
            cachedValue ?: run {
                creator!!(arg).also {
                    cachedValue = it
                    creator = null
                }
            }
        }
    }

}
