/*
 * Defines a serializable error payload that carries a numeric code and an optional message, plus a
 * companion catalog of ready-made instances: app-level codes from 1000 upward, a 9999 fallback,
 * and HTTP status codes with their standard reason phrases. Equality and hashing look only at the
 * code. A body decoded with any message therefore matches the catalog constant that has the same
 * code, and can be used with `==` or in a `when` on those constants. `toError` turns a body into
 * an `ApiError` and can attach an optional cause.
 */
package kim.jeonghyeon.net.error

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes input that has no `code` field, the default gives
 * `CODE_UNKNOWN`. `message` has no default, so callers that build a body directly must always pass
 * it, even if only as null.
 */
@Serializable
data class ApiErrorBody(
    val code: Int = CODE_UNKNOWN,
    val message: String?,
) {
    /**
     * The catalog entries are shared instances. Because equality ignores the message, any entry
     * can be matched against a decoded body by its code alone.
     */
    companion object {
        /**
         * The fallback code, used both as the constructor default and by `Unknown`.
         */
        const val CODE_UNKNOWN = 9999

        /**
         * Shares `CODE_UNKNOWN` with the constructor default, so a decoded body that had no code
         * equals `Unknown`, whatever its message.
         */
        val Unknown = ApiErrorBody(code = CODE_UNKNOWN, message = "Unknown Error")

        /**
         * The app-level entries use codes 1000 and 1002 to 1004, which sit above the HTTP range
         * that follows. They cannot collide with any HTTP entry under code-only equality.
         */
        val NoNetwork = ApiErrorBody(code = 1000, message = "Netowrk Error")

        val credentialInvalid = ApiErrorBody(code = 1002, message = "ID or Password incorrect")

        val idAlreadyExists = ApiErrorBody(code = 1003, message = "ID exists")

        val invalidSignUpRequest = ApiErrorBody(code = 1004, message = "Sign Up Request Rejected")

        /**
         * From here on, the entries copy HTTP status codes and their reason phrases, so a body can
         * stand for a transport status in the same way as for an app error.
         */
        val Continue                      = ApiErrorBody(code = 100, message = "Continue")

        val SwitchingProtocols            = ApiErrorBody(code = 101, message = "Switching Protocols")

        val Processing                    = ApiErrorBody(code = 102, message = "Processing")

        val OK                            = ApiErrorBody(code = 200, message = "OK")

        val Created                       = ApiErrorBody(code = 201, message = "Created")

        val Accepted                      = ApiErrorBody(code = 202, message = "Accepted")

        val NonAuthoritativeInformation   = ApiErrorBody(code = 203, message = "Non-Authoritative Information")

        val NoContent                     = ApiErrorBody(code = 204, message = "No Content")

        val ResetContent                  = ApiErrorBody(code = 205, message = "Reset Content")

        val PartialContent                = ApiErrorBody(code = 206, message = "Partial Content")

        val MultiStatus                   = ApiErrorBody(code = 207, message = "Multi-Status")

        val MultipleChoices               = ApiErrorBody(code = 300, message = "Multiple Choices")

        val MovedPermanently              = ApiErrorBody(code = 301, message = "Moved Permanently")

        val Found                         = ApiErrorBody(code = 302, message = "Found")

        val SeeOther                      = ApiErrorBody(code = 303, message = "See Other")

        val NotModified                   = ApiErrorBody(code = 304, message = "Not Modified")

        val UseProxy                      = ApiErrorBody(code = 305, message = "Use Proxy")

        val SwitchProxy                   = ApiErrorBody(code = 306, message = "Switch Proxy")

        val TemporaryRedirect             = ApiErrorBody(code = 307, message = "Temporary Redirect")

        val PermanentRedirect             = ApiErrorBody(code = 308, message = "Permanent Redirect")

        /**
         * The 4xx entries cover only the codes listed. A body with an unlisted code such as 418
         * still decodes, but it equals none of these constants.
         */
        val BadRequest                    = ApiErrorBody(code = 400, message = "Bad Request")

        val Unauthorized                  = ApiErrorBody(code = 401, message = "Unauthorized")

        val PaymentRequired               = ApiErrorBody(code = 402, message = "Payment Required")

        val Forbidden                     = ApiErrorBody(code = 403, message = "Forbidden")

        val NotFound                      = ApiErrorBody(code = 404, message = "Not Found")

        val MethodNotAllowed              = ApiErrorBody(code = 405, message = "Method Not Allowed")

        val NotAcceptable                 = ApiErrorBody(code = 406, message = "Not Acceptable")

        val ProxyAuthenticationRequired   = ApiErrorBody(code = 407, message = "Proxy Authentication Required")

        val RequestTimeout                = ApiErrorBody(code = 408, message = "Request Timeout")

        val Conflict                      = ApiErrorBody(code = 409, message = "Conflict")

        val Gone                          = ApiErrorBody(code = 410, message = "Gone")

        val LengthRequired                = ApiErrorBody(code = 411, message = "Length Required")

        val PreconditionFailed            = ApiErrorBody(code = 412, message = "Precondition Failed")

        val PayloadTooLarge               = ApiErrorBody(code = 413, message = "Payload Too Large")

        val RequestURITooLong             = ApiErrorBody(code = 414, message = "Request-URI Too Long")

        val UnsupportedMediaType          = ApiErrorBody(code = 415, message = "Unsupported Media Type")

        val RequestedRangeNotSatisfiable  = ApiErrorBody(code = 416, message = "Requested Range Not Satisfiable")

        val ExpectationFailed             = ApiErrorBody(code = 417, message = "Expectation Failed")

        val UnprocessableEntity           = ApiErrorBody(code = 422, message = "Unprocessable Entity")

        val Locked                        = ApiErrorBody(code = 423, message = "Locked")

        val FailedDependency              = ApiErrorBody(code = 424, message = "Failed Dependency")

        val UpgradeRequired               = ApiErrorBody(code = 426, message = "Upgrade Required")

        val TooManyRequests               = ApiErrorBody(code = 429, message = "Too Many Requests")

        val RequestHeaderFieldTooLarge    = ApiErrorBody(code = 431, message = "Request Header Fields Too Large")

        val InternalServerError           = ApiErrorBody(code = 500, message = "Internal Server Error")

        val NotImplemented                = ApiErrorBody(code = 501, message = "Not Implemented")

        val BadGateway                    = ApiErrorBody(code = 502, message = "Bad Gateway")

        val ServiceUnavailable            = ApiErrorBody(code = 503, message = "Service Unavailable")

        val GatewayTimeout                = ApiErrorBody(code = 504, message = "Gateway Timeout")

        val VersionNotSupported           = ApiErrorBody(code = 505, message = "HTTP Version Not Supported")

        val VariantAlsoNegotiates         = ApiErrorBody(code = 506, message = "Variant Also Negotiates")

        val InsufficientStorage           = ApiErrorBody(code = 507, message = "Insufficient Storage")

    }

    /**
     * Passes this body and the optional cause straight to `ApiError`'s constructor. With no
     * argument, the cause is null.
     */
    fun toError(cause: Throwable? = null) = ApiError(this, cause)

    // Two bodies are equal when their codes match; the message is ignored
    override fun equals(other: Any?): Boolean {
        // If `other` is null or not an `ApiErrorBody`, the safe cast yields null, and comparing an
        // `Int` with null gives false. For example, `ApiErrorBody(404, "missing") == NotFound` is
        // true, while `NotFound == 404` is false.
        return code == (other as? ApiErrorBody)?.code
    }

    /**
     * Returns the code itself, so bodies that are equal by code always hash alike, as hash-based
     * sets and map keys require. For example, the hash of `NotFound` is 404.
     */
    override fun hashCode(): Int {
        return code
    }
}
