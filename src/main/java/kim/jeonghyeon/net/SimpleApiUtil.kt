/*
 * Carries one API call from its description to a typed result. In binding mode callApi throws the
 * call back to bindApi without sending anything. Otherwise requestApi sends it, the text is read,
 * and the response is kept for getResponse. Any returned token is stored, and a failure status
 * becomes an ApiError before the body is decoded. The token map is shared by every call and keyed
 * by origin, so a token saved from one server's response is sent on all later calls to that
 * server.
 */
package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.features.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.isSuccess
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.net.error.ApiErrorBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.ConcurrentHashMap

/** Json settings for encoding parameters. */
val parameterJsonBuilder: JsonBuilder.() -> Unit = {
    encodeDefaults = true
}

/** Json settings for decoding responses. */
val responseJsonBuilder: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
    isLenient = true
}

object SimpleApiUtil {
    /** The header that carries the signed-in token, both ways. */
    const val HEADER_TOKEN = "token"

    /** The token kept for each server, by its origin. */
    private val tokens = ConcurrentHashMap<String, String>()

    /**
     * Lenient and ignoring unknown keys, this decoder is used here only to read the server's error
     * bodies.
     */
    private val json = Json(builderAction = responseJsonBuilder)

    /**
     * Sends [callInfo] to `{baseUrl}/{mainPath}/{methodName}`: body parameters as one JSON object,
     * header parameters as headers, and the kept token. A non-success answer is returned, not thrown.
     */
    suspend fun requestApi(client: HttpClient, callInfo: ApiCallInfo): HttpResponse = try {
        client.request {
            url("${callInfo.baseUrl}/${callInfo.mainPath}/${callInfo.methodName}")
            method = callInfo.httpMethod
            tokens[Url(callInfo.baseUrl).origin()]?.let { header(HEADER_TOKEN, it) }
            val bodyParameters = mutableMapOf<String, JsonElement>()
            callInfo.parameters.forEach {
                when (it.apiParameterType) {
                    // A body parameter with no element is sent as JSON null rather than left out.
                    ApiParameterType.NONE -> bodyParameters[it.name] = it.element ?: JsonNull
                    // A header parameter with a null value is left out, and without a key the
                    // parameter's name is used as the header name.
                    ApiParameterType.HEADER -> it.stringValue?.let { value -> header(it.key ?: it.name, value) }
                }
            }
            // The JSON body is always sent, as {} when there are no body parameters.
            body = TextContent(JsonObject(bodyParameters).toString(), ContentType.Application.Json)
        }
    } catch (e: ResponseException) {
        // A status that the client rejects comes back here as a response, so that validateResponse
        // can turn the server's error body into an ApiError.
        e.response
    }

    /**
     * An existing ApiError passes through unchanged; network failures become NoNetwork and
     * everything else becomes Unknown, with e handed to toError.
     */
    fun throwException(e: Exception): Nothing = throw when (e) {
        is ApiError -> e
        is IOException, is UnresolvedAddressException -> ApiErrorBody.NoNetwork.toError(e)
        else -> ApiErrorBody.Unknown.toError(e)
    }

    /** Keeps the token that [response] carries, for later calls to the same server. */
    fun saveToken(response: HttpResponse?) {
        // Nothing is saved when there is no response or no token header, so a call that returns no
        // token never clears a stored one.
        val token = response?.headers?.get(HEADER_TOKEN) ?: return
        tokens[response.call.request.url.origin()] = token
    }

    private fun Url.origin() = "${protocol.name}://$host:$port"

    /** Throws [ApiError] with the server's [ApiErrorBody] when [response] is not a success. */
    fun validateResponse(response: HttpResponse?, responseText: String) {
        if (response == null || response.status.isSuccess()) return
        // An error body that does not parse as ApiErrorBody becomes Unknown, so every failure
        // status still throws.
        val body = try {
            json.decodeFromString(ApiErrorBody.serializer(), responseText)
        } catch (e: Exception) {
            ApiErrorBody.Unknown
        }
        throw body.toError()
    }

    /**
     * Encodes with encodeDefaults on, so fields left at their default values are sent too.
     */
    inline fun <reified T> T.toJsonElement(): JsonElement =
        Json(builderAction = parameterJsonBuilder).encodeToJsonElement(serializer<T>(), this)

    fun Any?.toParameterString(): String? = this?.toString()

    suspend inline fun <reified T> HttpClient.callApi(callInfo: ApiCallInfo): T {
        // In binding mode nothing is sent: the exception carries the call description and this
        // client back to bindApi, which batches it.
        if (isApiBinding()) {
            throw ApiBindingException(callInfo, this)
        }
        // Declared outside the try so that a response already received is still kept when reading
        // its text fails.
        var response: HttpResponse? = null
        val responseText: String
        try {
            response = requestApi(this, callInfo)
            responseText = response.readText()
            // The response is kept whatever its status, so getResponse also sees calls that failed
            // with an error status.
            setResponse(response)
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            throwException(e)
        }
        // Tokens are only taken from the responses of calls marked auth-required.
        if (callInfo.isAuthRequired) {
            saveToken(response)
        }
        validateResponse(response, responseText)
        // Unit results skip decoding, so an empty body such as the one a write returns is never
        // parsed.
        return if (T::class == Unit::class) {
            Unit as T
        } else {
            Json(builderAction = responseJsonBuilder).decodeFromString(serializer<T>(), responseText)
        }
    }
}
