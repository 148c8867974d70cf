/*
 * Turns a batch of ApiCallInfo records into one POST request to the ApiBindingApi endpoint and
 * returns its result as a list of strings. The batch is encoded as a single JSON parameter. The
 * request is sent through SimpleApiUtil, and the response is stored with setResponse whether or
 * not it succeeds. In binding mode, an ApiBindingException carrying the request description is
 * thrown instead.
 */
package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.HttpMethod
import kim.jeonghyeon.annotation.ApiParameterType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.serializer

/**
 * Each built request gets baseUrl and uses client to send it.
 */
class ApiBindingApiImpl(
    val client: HttpClient,
    val baseUrl: String
) : ApiBindingApi {
    /**
     * Passed as the second argument of every ApiCallInfo built below, next to baseUrl.
     */
    val mainPath = "kim/jeonghyeon/net/ApiBindingApi"

    /**
     * Sends the request with the auth flag set to false, so no token is saved.
     */
    override suspend fun call(apiCallInfos: List<ApiCallInfo>): List<String> {
        // [ApiParameterInfo] 생성
        val apiParameterInfos = listOf(
            ApiParameterInfo(
                ApiParameterType.NONE,
                "apiCallInfos",
                null,
                null,
                Json(builderAction = parameterJsonBuilder)
                    .encodeToJsonElement<List<ApiCallInfo>>(apiCallInfos)
            )
        )

        // [ApiCallInfo] 생성
        val apiCallInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "call",
            "kim.jeonghyeon.net.ApiBindingApi",
            "call",
            HttpMethod.Post,
            false,
            apiParameterInfos
        )

        // API 바인딩 중이라면 [ApiBindingException]을 던진다
        if (isApiBinding()) {
            // No network call is made here; the exception carries the built description and the
            // client instead.
            throw ApiBindingException(apiCallInfo, client)
        }

        // Nullable so the catch block can tell whether requestApi returned before the failure.
        var response: HttpResponse? = null
        // Assigned only inside try; it is usable after the catch because throwException must
        // return Nothing.
        val responseText: String

        try {
            // [requestApi] 함수 호출
            response = SimpleApiUtil.requestApi(client, apiCallInfo)

            // The text is read before setResponse, so if reading fails, the catch block still
            // stores the response.
            responseText = response.readText()

            // 응답 저장
            setResponse(response)
        } catch (e: Exception) {
            // 예외 발생 시에도 응답 저장
            response?.let { setResponse(it) }

            // 예외 던지기
            SimpleApiUtil.throwException(e)
        }

        // 인증이 필요한 함수라면 토큰 저장
        if (apiCallInfo.isAuthRequired) {
            // Reached only after the try block completed, so response is set here.
            SimpleApiUtil.saveToken(response)
        }

        // 에러가 발생했는지 판별
        SimpleApiUtil.validateResponse(response, responseText)

        // text 파싱
        return Json(builderAction = responseJsonBuilder)
            .decodeFromString(serializer<List<String>>(), responseText)
    }

    /**
     * Same flow as call except for the method name and the auth flag, which is true.
     */
    override suspend fun callWithAuth(apiCallInfos: List<ApiCallInfo>): List<String> {
        // [ApiParameterInfo] 생성
        val apiParameterInfos = listOf(
            ApiParameterInfo(
                ApiParameterType.NONE,
                "apiCallInfos",
                null,
                null,
                Json(builderAction = parameterJsonBuilder)
                    .encodeToJsonElement<List<ApiCallInfo>>(apiCallInfos)
            )
        )

        // [ApiCallInfo] 생성
        val apiCallInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "callWithAuth",
            "kim.jeonghyeon.net.ApiBindingApi",
            "callWithAuth",
            HttpMethod.Post,
            true,
            apiParameterInfos
        )

        // API 바인딩 중이라면 [ApiBindingException]을 던진다
        if (isApiBinding()) {
            throw ApiBindingException(apiCallInfo, client)
        }

        var response: HttpResponse? = null
        val responseText: String

        try {
            // [requestApi] 함수 호출
            response = SimpleApiUtil.requestApi(client, apiCallInfo)

            responseText = response.readText()

            // 응답 저장
            setResponse(response)
        } catch (e: Exception) {
            // 예외 발생 시에도 응답 저장
            response?.let { setResponse(it) }

            // 예외 던지기
            SimpleApiUtil.throwException(e)
        }

        // 인증이 필요한 함수라면 토큰 저장
        if (apiCallInfo.isAuthRequired) {
            // This branch always runs here because the auth flag is fixed to true above.
            SimpleApiUtil.saveToken(response)
        }

        // 에러가 발생했는지 판별
        SimpleApiUtil.validateResponse(response, responseText)

        // text 파싱
        return Json(builderAction = responseJsonBuilder)
            .decodeFromString(serializer<List<String>>(), responseText)
    }
}
