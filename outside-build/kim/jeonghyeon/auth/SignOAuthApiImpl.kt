/*
 * Implements SignOAuthApi over a Ktor HttpClient, turning each call into a GET request against
 * baseUrl plus mainPath. signUp and signIn follow one path: they describe the call as an
 * ApiCallInfo with four query parameters, throw ApiBindingException when isApiBinding() is true,
 * send the request through SimpleApiUtil.requestApi, read the body as text and record the response
 * with setResponse. Both calls set isAuthRequired, so the token is saved before the response is
 * validated. The two methods differ only in the method name strings they put into ApiCallInfo.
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
 * Holds the client and base URL that both calls share; neither method keeps any other state
 * between calls.
 */
public class SignOAuthApiImpl(
    public val client: HttpClient,
    public val baseUrl: String
) : SignOAuthApi {
    /**
     * Passed as mainPath in every ApiCallInfo together with baseUrl, so both methods use the same
     * interface path and are told apart by methodName.
     */
    public val mainPath = "kim/jeonghyeon/auth/SignOAuthApi"
    public override suspend fun signUp(
        platform: ClientPlatform,
        oAuthServerName: OAuthServerName,
        redirectUrl: String,
        packageName: String?
    ): Unit {
        // run makes SimpleApiUtil the receiver of the block, so its members can be called here
        // without the prefix.
        SimpleApiUtil.run {
            // The argument named oAuthServerName is sent under the query key oAuthServer, while
            // the other three keep their own names. Every value, including a null packageName,
            // goes through toParameterString before it becomes a query value.
            val callInfo = ApiCallInfo(
                baseUrl = baseUrl,
                mainPath = mainPath,
                methodName = "signUp",
                apiInterfaceClassName = "kim.jeonghyeon.auth.SignOAuthApi",
                apiInterfaceMethodName = "signUp",
                httpMethod = HttpMethod.Get,
                isAuthRequired = true,
                parameters = listOf(ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "platform",
                        key = "platform",
                        stringValue = platform.toParameterString(),
                        element = null
                    ),
                    ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "oAuthServerName",
                        key = "oAuthServer",
                        stringValue = oAuthServerName.toParameterString(),
                        element = null
                    ),
                    ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "redirectUrl",
                        key = "redirectUrl",
                        stringValue = redirectUrl.toParameterString(),
                        element = null
                    ),
                    ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "packageName",
                        key = "packageName",
                        stringValue = packageName.toParameterString(),
                        element = null
                    ))
            )
            // This check comes before any network call, so in binding mode no request is sent and
            // the exception carries the built callInfo and the client.
            if (isApiBinding()) throw ApiBindingException(callInfo, client)
            // Stays null if requestApi itself throws, which is why the catch records the response
            // only when one exists.
            var response: HttpResponse? = null
            // The compiler accepts the use of this variable after the try only because the catch
            // branch cannot finish normally, so throwException has to end by throwing.
            var responseText: String
            try {
                response = SimpleApiUtil.requestApi(client, callInfo)
                responseText = response.readText()
                // Runs only after the body was read, so a failure in readText skips it and the
                // catch records the response instead.
                setResponse(response)
            } catch (e: Exception) {
                response?.let { setResponse(it) }
                // Every exception from the request or the read leaves here, so saveToken and
                // validation never run after a failure.
                SimpleApiUtil.throwException(e)
            }
            // The token is saved before validateResponse runs, so it is stored even when
            // validation then throws.
            if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
            SimpleApiUtil.validateResponse(response, responseText)
        }
    }

    /**
     * Same steps as signUp, except that methodName and apiInterfaceMethodName are signIn.
     */
    public override suspend fun signIn(
        platform: ClientPlatform,
        oAuthServerName: OAuthServerName,
        redirectUrl: String,
        packageName: String?
    ): Unit {
        SimpleApiUtil.run {
            val callInfo = ApiCallInfo(
                baseUrl = baseUrl,
                mainPath = mainPath,
                methodName = "signIn",
                apiInterfaceClassName = "kim.jeonghyeon.auth.SignOAuthApi",
                apiInterfaceMethodName = "signIn",
                httpMethod = HttpMethod.Get,
                isAuthRequired = true,
                parameters = listOf(ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "platform",
                        key = "platform",
                        stringValue = platform.toParameterString(),
                        element = null
                    ),
                    ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "oAuthServerName",
                        key = "oAuthServer",
                        stringValue = oAuthServerName.toParameterString(),
                        element = null
                    ),
                    ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "redirectUrl",
                        key = "redirectUrl",
                        stringValue = redirectUrl.toParameterString(),
                        element = null
                    ),
                    ApiParameterInfo(
                        apiParameterType = ApiParameterType.QUERY,
                        name = "packageName",
                        key = "packageName",
                        stringValue = packageName.toParameterString(),
                        element = null
                    ))
            )
            if (isApiBinding()) throw ApiBindingException(callInfo, client)
            var response: HttpResponse? = null
            var responseText: String
            try {
                response = SimpleApiUtil.requestApi(client, callInfo)
                responseText = response.readText()
                setResponse(response)
            } catch (e: Exception) {
                response?.let { setResponse(it) }
                SimpleApiUtil.throwException(e)
            }
            // As in signUp, the token is stored before validation, so a failed validation still
            // leaves it saved.
            if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
            SimpleApiUtil.validateResponse(response, responseText)
        }
    }
}
