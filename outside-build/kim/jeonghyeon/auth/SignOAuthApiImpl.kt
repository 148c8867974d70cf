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

public class SignOAuthApiImpl(
    public val client: HttpClient,
    public val baseUrl: String
) : SignOAuthApi {
    public val mainPath = "kim/jeonghyeon/auth/SignOAuthApi"
    public override suspend fun signUp(
        platform: ClientPlatform,
        oAuthServerName: OAuthServerName,
        redirectUrl: String,
        packageName: String?
    ): Unit {
        SimpleApiUtil.run {
            val callInfo = ApiCallInfo(
                baseUrl = baseUrl,
                mainPath = mainPath,
                functionName = "signUp",
                className = "kim.jeonghyeon.auth.SignOAuthApi",
                kotlinFunctionName = "signUp",
                method = HttpMethod.Get,
                isAuthRequired = true,
                parameters = listOf(ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "platform",
                        paramName = "platform",
                        value = platform.toParameterString(),
                        contentType = null
                    ),
                    ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "oAuthServerName",
                        paramName = "oAuthServer",
                        value = oAuthServerName.toParameterString(),
                        contentType = null
                    ),
                    ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "redirectUrl",
                        paramName = "redirectUrl",
                        value = redirectUrl.toParameterString(),
                        contentType = null
                    ),
                    ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "packageName",
                        paramName = "packageName",
                        value = packageName.toParameterString(),
                        contentType = null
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
            if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
            SimpleApiUtil.validateResponse(response, responseText)
        }
    }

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
                functionName = "signIn",
                className = "kim.jeonghyeon.auth.SignOAuthApi",
                kotlinFunctionName = "signIn",
                method = HttpMethod.Get,
                isAuthRequired = true,
                parameters = listOf(ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "platform",
                        paramName = "platform",
                        value = platform.toParameterString(),
                        contentType = null
                    ),
                    ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "oAuthServerName",
                        paramName = "oAuthServer",
                        value = oAuthServerName.toParameterString(),
                        contentType = null
                    ),
                    ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "redirectUrl",
                        paramName = "redirectUrl",
                        value = redirectUrl.toParameterString(),
                        contentType = null
                    ),
                    ApiParameterInfo(
                        type = ApiParameterType.QUERY,
                        name = "packageName",
                        paramName = "packageName",
                        value = packageName.toParameterString(),
                        contentType = null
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
            if (callInfo.isAuthRequired) SimpleApiUtil.saveToken(response)
            SimpleApiUtil.validateResponse(response, responseText)
        }
    }
}
