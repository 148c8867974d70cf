/*
 * Forwards the sign-up, sign-in and sign-out calls to a server over the given client. Each method
 * packs its arguments into ApiParameterInfo entries. It wraps them in an ApiCallInfo built from
 * baseUrl, mainPath and its own name, then hands that to callApi inside SimpleApiUtil's scope. All
 * three calls use POST and return Unit.
 */
package kim.jeonghyeon.auth

import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod

import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.net.ApiCallInfo
import kim.jeonghyeon.net.ApiParameterInfo
import kim.jeonghyeon.net.SimpleApiUtil

/**
 * Implementation of [SignBasicApi] that sends each call to the server through [SimpleApiUtil].
 */
public class SignBasicApiImpl(
    val client: HttpClient,
    val baseUrl: String,
) : SignBasicApi {
    /**
     * Shared by all three methods as the path in every ApiCallInfo; it is the interface's package
     * and name joined with slashes.
     */
    val mainPath: String = "kim/jeonghyeon/auth/SignBasicApi"

    override suspend fun signUp(signId: String, password: String, extra: String?): Unit = SimpleApiUtil.run {
        // All three arguments use type NONE and are passed as JSON elements, with no header name
        // or string form.
        val parameterInfos: List<ApiParameterInfo> = listOf(
            ApiParameterInfo(
                ApiParameterType.NONE,
                "signId",
                null,
                null,
                signId.toJsonElement(),
            ),
            ApiParameterInfo(
                ApiParameterType.NONE,
                "password",
                null,
                null,
                password.toJsonElement(),
            ),
            ApiParameterInfo(
                ApiParameterType.NONE,
                "extra",
                null,
                null,
                extra.toJsonElement(),
            ),
        )
        // The boolean passed here is false, while signIn and signOut pass true.
        client.callApi<Unit>(
            ApiCallInfo(baseUrl, mainPath, "signUp", "kim.jeonghyeon.auth.SignBasicApi", "signUp", HttpMethod.Post, false, parameterInfos)
        )
    }

    override suspend fun signIn(authorization: String): Unit = SimpleApiUtil.run {
        // The credential goes as a HEADER parameter named Authorization, given in string form with
        // no JSON element.
        val parameterInfos: List<ApiParameterInfo> = listOf(
            ApiParameterInfo(
                ApiParameterType.HEADER,
                "authorization",
                "Authorization",
                authorization.toParameterString(),
                null,
            ),
        )
        client.callApi<Unit>(
            ApiCallInfo(baseUrl, mainPath, "signIn", "kim.jeonghyeon.auth.SignBasicApi", "signIn", HttpMethod.Post, true, parameterInfos)
        )
    }

    override suspend fun signOut(): Unit = SimpleApiUtil.run {
        // There are no arguments, so an empty list is passed.
        val parameterInfos: List<ApiParameterInfo> = emptyList()
        client.callApi<Unit>(
            ApiCallInfo(baseUrl, mainPath, "signOut", "kim.jeonghyeon.auth.SignBasicApi", "signOut", HttpMethod.Post, true, parameterInfos)
        )
    }
}
