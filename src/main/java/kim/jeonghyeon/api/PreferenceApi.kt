/*
 * Reads shared string preferences and reads or writes the signed-in user's.
 */
package kim.jeonghyeon.api

interface PreferenceApi {
    suspend fun getStringPerUser(key: String): String?

    suspend fun setStringPerUser(key: String, value: String?)

    suspend fun getString(key: String): String?
}
