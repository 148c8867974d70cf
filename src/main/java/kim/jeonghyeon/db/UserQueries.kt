/*
 * Read and insert operations on User rows; every select comes in two forms, one taking a mapper
 * over the six columns and one returning User.
 */
package kim.jeonghyeon.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface UserQueries : Transacter {
  fun <T : Any> selectAll(mapper: (
    id: Long,
    signId: String,
    password: String?,
    authType: String,
    oauthName: String?,
    extra: String?
  ) -> T): Query<T>

  fun selectAll(): Query<User>

  fun <T : Any> selectOneById(id: Long, mapper: (
    id: Long,
    signId: String,
    password: String?,
    authType: String,
    oauthName: String?,
    extra: String?
  ) -> T): Query<T>

  fun selectOneById(id: Long): Query<User>

  /**
   * Besides signId and authType, this lookup also takes a nullable oauthName.
   */
  fun <T : Any> selectOneBySignIdAndAuthType(
    signId: String,
    authType: String,
    oauthName: String?,
    mapper: (
      id: Long,
      signId: String,
      password: String?,
      authType: String,
      oauthName: String?,
      extra: String?
    ) -> T
  ): Query<T>

  fun selectOneBySignIdAndAuthType(
    signId: String,
    authType: String,
    oauthName: String?
  ): Query<User>

  /**
   * There is no id parameter: insert takes only the other five User columns.
   */
  fun insert(
    signId: String,
    password: String?,
    authType: String,
    oauthName: String?,
    extra: String?
  )
}
