package org.lansaza.lib.crypto

/**
 * The seed (DES key text) that the plug-in and the host share for the purchases the plug-in service
 * hands over. It comes from the SERVICE_DES_SEED setting: the environment variable, else the system
 * property of the same name; unset, the seed is empty and nothing can be encrypted with it.
 */
object SeedHelper {

    private const val SERVICE_DES_SEED = "SERVICE_DES_SEED"

    @JvmStatic
    fun getServiceDESSeed(): String {
        return System.getenv(SERVICE_DES_SEED) ?: System.getProperty(SERVICE_DES_SEED, "")
    }
}
