/*
 * Implements PreferenceApi by sending each call as an HTTP POST. Every method turns its arguments
 * into JSON elements and wraps them, with the method name and paths, in an ApiCallInfo. It then
 * hands that to SimpleApiUtil and records the raw response through setResponse. It saves a token
 * only for calls that require auth, validates the response, and for the getters decodes the body
 * text as a nullable String.
 */
package kim.jeonghyeon.api

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.HttpMethod

import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.ApiBindingException
import kim.jeonghyeon.net.ApiCallInfo
import kim.jeonghyeon.net.ApiParameterInfo
import kim.jeonghyeon.net.SimpleApiUtil
import kim.jeonghyeon.net.isApiBinding
import kim.jeonghyeon.net.parameterJsonBuilder
import kim.jeonghyeon.net.responseJsonBuilder
import kim.jeonghyeon.net.setResponse

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class PreferenceApiImpl(
    val client: HttpClient,
    val baseUrl: String
) : PreferenceApi {
    /**
     * Combined with baseUrl and the method name in every ApiCallInfo built below.
     */
    val mainPath: String = "kim/jeonghyeon/api/PreferenceApi"

    override suspend fun getStringPerUser(key: String): String? {
        // Arguments are encoded with parameterJsonBuilder settings, while the reply is decoded
        // with a separate Json built from responseJsonBuilder.
        val json = Json(builderAction = parameterJsonBuilder)
        // The true flag is read back later as callInfo.isAuthRequired, so this call saves a token
        // from its response.
        val callInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "getStringPerUser",
            "kim.jeonghyeon.api.PreferenceApi",
            "getStringPerUser",
            HttpMethod.Post,
            true,
            listOf(
                ApiParameterInfo(ApiParameterType.NONE, "key", null, null, json.encodeToJsonElement(json.serializersModule.serializer<String>(), key))
            )
        )
        // When isApiBinding() is true, no request is sent and the call info and client travel out
        // in the exception instead.
        if (isApiBinding()) throw ApiBindingException(callInfo, client)
        var response: HttpResponse? = null
        // Assigned only inside the try, and usable after it only because the catch always ends in
        // throwException, which the compiler must treat as never returning.
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            // Runs after readText, so a failure while reading the body goes to the catch, which
            // still records the response.
            setResponse(response)
        } catch (e: Exception) {
            // store whatever response was received before the failure
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }
        if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
        // Checks the response together with its already-read text before any decoding is
        // attempted.
        SimpleApiUtil.validateResponse(response, responseText)
        // Decodes as String?, so a body of null gives null and a JSON string such as "abc" gives
        // abc.
        return Json(builderAction = responseJsonBuilder).decodeFromString(serializer<String?>(), responseText)
    }

    override suspend fun setStringPerUser(key: String, value: String?) {
        val json = Json(builderAction = parameterJsonBuilder)
        // The value argument uses the nullable serializer, so a null value is sent as a JSON null,
        // not left out.
        val callInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "setStringPerUser",
            "kim.jeonghyeon.api.PreferenceApi",
            "setStringPerUser",
            HttpMethod.Post,
            true,
            listOf(
                ApiParameterInfo(ApiParameterType.NONE, "key", null, null, json.encodeToJsonElement(json.serializersModule.serializer<String>(), key)),
                ApiParameterInfo(ApiParameterType.NONE, "value", null, null, json.encodeToJsonElement(json.serializersModule.serializer<String?>(), value))
            )
        )
        if (isApiBinding()) throw ApiBindingException(callInfo, client)
        var response: HttpResponse? = null
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            setResponse(response)
        } catch (e: Exception) {
            // store whatever response was received before the failure
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }
        if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
        // Nothing is decoded here; the call succeeds once validation passes.
        SimpleApiUtil.validateResponse(response, responseText)
    }

    override suspend fun getString(key: String): String? {
        val json = Json(builderAction = parameterJsonBuilder)
        // Passes false for auth, so the token-saving step below is skipped for this call.
        val callInfo = ApiCallInfo(
            baseUrl,
            mainPath,
            "getString",
            "kim.jeonghyeon.api.PreferenceApi",
            "getString",
            HttpMethod.Post,
            false,
            listOf(
                ApiParameterInfo(ApiParameterType.NONE, "key", null, null, json.encodeToJsonElement(json.serializersModule.serializer<String>(), key))
            )
        )
        if (isApiBinding()) throw ApiBindingException(callInfo, client)
        var response: HttpResponse? = null
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            setResponse(response)
        } catch (e: Exception) {
            // store whatever response was received before the failure
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }
        if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
        SimpleApiUtil.validateResponse(response, responseText)
        return Json(builderAction = responseJsonBuilder).decodeFromString(serializer<String?>(), responseText)
    }

}
