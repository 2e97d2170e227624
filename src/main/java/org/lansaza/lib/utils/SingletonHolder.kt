/*
 * Creates one T lazily from the first getInstance argument, using double-checked locking; later
 * arguments are ignored.
 */
package org.lansaza.lib.utils

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    /**
     * Volatile, so the unlocked read sees a fully published instance.
     */
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val currentInstance = instance
        if (currentInstance != null) {
            return currentInstance
        }

        return synchronized(this) {
            val lockedInstance = instance
            if (lockedInstance != null) {
                lockedInstance
            } else {
                val created = creator!!(arg)
                instance = created
                // Releases the creator's captures; it is read only under the lock.
                creator = null
                created
            }
        }
    }
}
