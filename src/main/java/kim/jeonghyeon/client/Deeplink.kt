/*
 * Holds a deeplink path, class and view model factory, and matches URLs by prefix, so path "/a"
 * also matches "/ab".
 */
package kim.jeonghyeon.client

import kotlin.reflect.KClass

class Deeplink(
    val path: String,
    val kClass: KClass<*>,
    val isPublic: Boolean = true,
    val viewModel: () -> BaseViewModel
) {
    fun matches(url: String): Boolean {
        return url.startsWith(path)
    }
}
