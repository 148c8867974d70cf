/*
 * Row of one key and a nullable value, printed one field per line.
 */
package kim.jeonghyeon.db

data class PreferenceForAll (
  val key: String,
  val value: String?
) {
  override fun toString(): String = """
  |PreferenceForAll [
  |  key: $key
  |  value: $value
  |]
  """.trimMargin()
}
