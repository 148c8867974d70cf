/*
 * Row pairing a key and a numeric id with a nullable value, printed one field per line.
 */
package kim.jeonghyeon.db

data class PreferencePerUser (
  val key: String,
  val id: Long,
  val value: String?
) {
  override fun toString(): String = """
  |PreferencePerUser [
  |  key: $key
  |  id: $id
  |  value: $value
  |]
  """.trimMargin()
}
