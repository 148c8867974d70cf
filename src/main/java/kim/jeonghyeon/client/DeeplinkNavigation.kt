/*
 * Carries a URL to open and an optional listener for its result.
 */
package kim.jeonghyeon.client

data class DeeplinkNavigation(
    val url: String,
    val resultListener: DeeplinkResultListener? = null
)
