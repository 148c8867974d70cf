/*
 * Implements SignDigestApi by turning each call into an HTTP POST through a Ktor HttpClient. Each
 * method builds an ApiCallInfo that names the endpoint, whether it needs auth, and its parameters.
 * It then either throws that info inside ApiBindingException or sends it with
 * SimpleApiUtil.requestApi. After sending, it reads the body text, records the response with
 * setResponse, saves a token for auth-required calls, and validates the response last. The methods
 * share only client, baseUrl and mainPath, and keep no state between calls.
 */
package kim.jeonghyeon.auth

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
import kim.jeonghyeon.net.setResponse

/**
 * baseUrl and mainPath are copied into every ApiCallInfo this class builds, so all four calls
 * resolve against the same base and path prefix.
 */
class SignDigestApiImpl(
    val client: HttpClient,
    val baseUrl: String,
) : SignDigestApi {
    /**
     * Matches apiInterfaceClassName with dots replaced by slashes; each call info carries both
     * strings.
     */
    val mainPath = "kim/jeonghyeon/auth/SignDigestApi"

    /**
     * Sends signId, ha1 and extra as ApiParameterType.NONE parameters converted to JSON elements.
     * A null extra is still converted and sent. With isAuthRequired false, no token is saved from
     * this response.
     */
    override suspend fun signUpHashed(signId: String, ha1: String, extra: String?) {
        val callInfo = ApiCallInfo(
            baseUrl = baseUrl,
            mainPath = mainPath,
            methodName = "signUpHashed",
            apiInterfaceClassName = "kim.jeonghyeon.auth.SignDigestApi",
            apiInterfaceMethodName = "signUpHashed",
            httpMethod = HttpMethod.Post,
            isAuthRequired = false,
            parameters = listOf(
                ApiParameterInfo(
                    apiParameterType = ApiParameterType.NONE,
                    name = "signId",
                    key = null,
                    stringValue = null,
                    element = with(SimpleApiUtil) { signId.toJsonElement() }
                ),
                ApiParameterInfo(
                    apiParameterType = ApiParameterType.NONE,
                    name = "ha1",
                    key = null,
                    stringValue = null,
                    element = with(SimpleApiUtil) { ha1.toJsonElement() }
                ),
                ApiParameterInfo(
                    apiParameterType = ApiParameterType.NONE,
                    name = "extra",
                    key = null,
                    stringValue = null,
                    element = with(SimpleApiUtil) { extra.toJsonElement() }
                )
            )
        )

        // This check runs before any network call, so in binding mode nothing is sent and the
        // caller receives the call info and client through the exception.
        if (isApiBinding()) {
            throw ApiBindingException(callInfo, client)
        }

        // Declared outside try so the catch can still hand setResponse a response when requestApi
        // succeeded but readText then failed.
        var response: HttpResponse? = null
        // Assigned only inside try, so the catch path must not fall through; throwException has to
        // end the call or this value would be read unset.
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            setResponse(response)
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }

        // The token is saved before validation, so it is stored even if validateResponse later
        // rejects the response.
        if (callInfo.isAuthRequired) {
            // Reaching this line means the try completed, so response was set and the non-null
            // assertion holds.
            SimpleApiUtil.saveToken(response!!)
        }
        // Receives the text read above rather than reading the body a second time.
        SimpleApiUtil.validateResponse(
            response!!,
            responseText
        )
    }

    /**
     * Takes no parameters. Because isAuthRequired is true, a token is saved from this response.
     */
    override suspend fun getNonce() {
        val callInfo = ApiCallInfo(
            baseUrl = baseUrl,
            mainPath = mainPath,
            methodName = "getNonce",
            apiInterfaceClassName = "kim.jeonghyeon.auth.SignDigestApi",
            apiInterfaceMethodName = "getNonce",
            httpMethod = HttpMethod.Post,
            isAuthRequired = true,
            parameters = listOf(

            )
        )

        if (isApiBinding()) {
            throw ApiBindingException(callInfo, client)
        }

        var response: HttpResponse? = null
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            setResponse(response)
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }

        if (callInfo.isAuthRequired) {
            SimpleApiUtil.saveToken(response!!)
        }
        SimpleApiUtil.validateResponse(
            response!!,
            responseText
        )
    }

    /**
     * The authorization value is sent as the "Authorization" header string via toParameterString,
     * with no JSON element. This call also saves a token.
     */
    override suspend fun signIn(authorization: String) {
        val callInfo = ApiCallInfo(
            baseUrl = baseUrl,
            mainPath = mainPath,
            methodName = "signIn",
            apiInterfaceClassName = "kim.jeonghyeon.auth.SignDigestApi",
            apiInterfaceMethodName = "signIn",
            httpMethod = HttpMethod.Post,
            isAuthRequired = true,
            parameters = listOf(
                ApiParameterInfo(
                    apiParameterType = ApiParameterType.HEADER,
                    name = "authorization",
                    key = "Authorization",
                    stringValue = with(SimpleApiUtil) { authorization.toParameterString() },
                    element = null
                )
            )
        )

        if (isApiBinding()) {
            throw ApiBindingException(callInfo, client)
        }

        var response: HttpResponse? = null
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            setResponse(response)
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }

        if (callInfo.isAuthRequired) {
            SimpleApiUtil.saveToken(response!!)
        }
        SimpleApiUtil.validateResponse(
            response!!,
            responseText
        )
    }

    /**
     * Same flow as getNonce, with only the method name changed: no parameters, auth required, and
     * the token saved before validation.
     */
    override suspend fun signOut() {
        val callInfo = ApiCallInfo(
            baseUrl = baseUrl,
            mainPath = mainPath,
            methodName = "signOut",
            apiInterfaceClassName = "kim.jeonghyeon.auth.SignDigestApi",
            apiInterfaceMethodName = "signOut",
            httpMethod = HttpMethod.Post,
            isAuthRequired = true,
            parameters = listOf(

            )
        )

        if (isApiBinding()) {
            throw ApiBindingException(callInfo, client)
        }

        var response: HttpResponse? = null
        val responseText: String
        try {
            response = SimpleApiUtil.requestApi(client, callInfo)
            responseText = response.readText()
            setResponse(response)
        } catch (e: Exception) {
            response?.let { setResponse(it) }
            SimpleApiUtil.throwException(e)
        }

        if (callInfo.isAuthRequired) {
            SimpleApiUtil.saveToken(response!!)
        }
        SimpleApiUtil.validateResponse(
            response!!,
            responseText
        )
    }
}
