package kim.jeonghyeon.annotation

/**
 * Where a parameter of an API call goes: [NONE] into the JSON body, [HEADER] into a request header.
 */
enum class ApiParameterType {
    NONE,
    HEADER,
}
