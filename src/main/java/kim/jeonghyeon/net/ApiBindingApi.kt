package kim.jeonghyeon.net

/**
 * Sends several API calls in one request; answers each call's response text.
 */
interface ApiBindingApi {
    suspend fun call(apiCallInfos: List<ApiCallInfo>): List<String>

    suspend fun callWithAuth(apiCallInfos: List<ApiCallInfo>): List<String>
}
