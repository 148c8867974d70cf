package kim.jeonghyeon.net.error

/**
 * Thrown by an API call that did not succeed; [body] tells why.
 */
class ApiError(val body: ApiErrorBody, cause: Throwable? = null) : RuntimeException(body.message, cause)
