package kim.jeonghyeon.net

import io.ktor.client.statement.HttpResponse

@Volatile
private var keptResponse: HttpResponse? = null

/** Keeps the response of the latest API call, for [getResponse]. */
fun setResponse(response: HttpResponse) {
    keptResponse = response
}

/** The response of the latest API call, as [setResponse] kept it. */
fun getResponse(): HttpResponse? = keptResponse
