package org.lansaza.lib.utils

/**
 * A cheap id generator
 */
object IdGenerator {

    private var counter = 100

    @JvmStatic
    @Synchronized
    fun nextId(): Int {
        // The first id is 101. Synchronized, so concurrent callers never get the same id.
        return ++counter
    }

}
