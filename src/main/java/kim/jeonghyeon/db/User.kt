/*
 * Account row with an id, sign-in id, auth type, and nullable password, oauthName and extra,
 * printed one field per line.
 */
package kim.jeonghyeon.db

data class User (
  val id: Long,
  val signId: String,
  val password: String?,
  val authType: String,
  val oauthName: String?,
  val extra: String?
) {
  override fun toString(): String = """
  |User [
  |  id: $id
  |  signId: $signId
  |  password: $password
  |  authType: $authType
  |  oauthName: $oauthName
  |  extra: $extra
  |]
  """.trimMargin()
}
