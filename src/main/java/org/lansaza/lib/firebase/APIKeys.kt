/*
 * Contract with a groupId, two nullable String getters and a reset.
 */
package org.lansaza.lib.firebase

interface APIKeys {

    val groupId: String

    fun getApiKeyOrCreate(force: Boolean): String?

    fun getApiKey(): String?

    fun reset()
}
