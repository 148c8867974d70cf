package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Thrown by an API method called in binding mode, instead of sending the call.
 */
class ApiBindingException(val callInfo: ApiCallInfo, val client: HttpClient) : Exception()

private class ApiBinding : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ApiBinding>
}

/** True inside [bindApi]'s calls. */
suspend fun isApiBinding(): Boolean = coroutineContext[ApiBinding] != null

/**
 * Runs [calls] in binding mode and sends them in one request through [ApiBindingApiImpl]
 * (callWithAuth when any call needs auth); returns each call's response text.
 */
suspend fun bindApi(vararg calls: suspend () -> Unit): List<String> {
    val bound = calls.map {
        try {
            withContext(ApiBinding()) { it() }
            error("not an API call")
        } catch (e: ApiBindingException) {
            e
        }
    }
    val callInfos = bound.map { it.callInfo }
    val api = ApiBindingApiImpl(bound.first().client, callInfos.first().baseUrl)
    return if (callInfos.any { it.isAuthRequired }) api.callWithAuth(callInfos) else api.call(callInfos)
}
