/*
 * Holds one dictionary row: a non-null key with a nullable value.
 */
package kim.jeonghyeon.db

data class Dictionary(val key: String, val value: String?) {
  override fun toString(): String =
      """
      |Dictionary [
      |  key: $key
      |  value: $value
      |]
      """.trimMargin()
}
