/*
 * Describes one API call, both for sending it alone and for serializing it into a batch.
 * HttpMethod has no serializer of its own, so a private one writes it as its method name string.
 */
package kim.jeonghyeon.net

import io.ktor.http.HttpMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * One call of an API method: where it goes and what it sends.
 */
@Serializable
data class ApiCallInfo(
    val baseUrl: String,
    val mainPath: String,
    val methodName: String,
    val apiInterfaceClassName: String,
    val apiInterfaceMethodName: String,
    @Serializable(with = HttpMethodSerializer::class)
    val httpMethod: HttpMethod,
    val isAuthRequired: Boolean,
    val parameters: List<ApiParameterInfo>
)

private object HttpMethodSerializer : KSerializer<HttpMethod> {
    override val descriptor = PrimitiveSerialDescriptor("HttpMethod", PrimitiveKind.STRING)

    /**
     * Writes for example "POST"; parse turns that back into an HttpMethod, so the value
     * round-trips.
     */
    override fun serialize(encoder: Encoder, value: HttpMethod) = encoder.encodeString(value.value)

    override fun deserialize(decoder: Decoder): HttpMethod = HttpMethod.parse(decoder.decodeString())
}
