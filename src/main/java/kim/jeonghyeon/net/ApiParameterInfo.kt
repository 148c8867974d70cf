package kim.jeonghyeon.net

import kim.jeonghyeon.annotation.ApiParameterType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One parameter of an API call: a body parameter carries [element] under [name],
 * a header parameter carries [stringValue] under [key].
 */
@Serializable
data class ApiParameterInfo(
    val apiParameterType: ApiParameterType,
    val name: String,
    val key: String?,
    val stringValue: String?,
    val element: JsonElement?
)
