/*
 * Runs SQL against the user table through a SqlDriver and turns each row into a User or a value
 * built by a caller's mapper. Each select returns a Query tied to one of three listener lists.
 * insert runs its statement and then notifies the listener lists taken from database.userQueries,
 * so live queries re-run. Both parameterized selects use inner Query subclasses that store their
 * arguments and bind them again on each execute.
 */
package kim.jeonghyeon.db.kotlinsimplearchitecture

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import kim.jeonghyeon.db.User
import kim.jeonghyeon.db.UserQueries
import kotlin.jvm.JvmField

internal class UserQueriesImpl(
  private val database: SimpleDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), UserQueries {
  /**
   * Listener list handed to every selectAll Query; insert notifies it.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectOneById: MutableList<Query<*>> = copyOnWriteList()

  internal val selectOneBySignIdAndAuthType: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position 0 to 5 in table order; the !! on columns 0, 1 and 3 throws if any
   * of them comes back null.
   */
  public override fun <T : Any> selectAll(mapper: (Long, String, String?, String, String?, String?) -> T): Query<T> = Query(1079137465, selectAll, driver, "User.sq", "selectAll", """
  |SELECT *
  |FROM user
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Builds User with the same six values in the same order as the generic mapper gets them.
   */
  public override fun selectAll(): Query<User> = selectAll { id, signId, password, authType,
      oauthName, extra ->
    User(
      id,
      signId,
      password,
      authType,
      oauthName,
      extra
    )
  }

  /**
   * The id is stored in SelectOneByIdQuery, so each re-run after a notification binds that same
   * id.
   */
  public override fun <T : Any> selectOneById(id: Long, mapper: (Long, String, String?, String,
      String?, String?) -> T): Query<T> = SelectOneByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public override fun selectOneById(id: Long): Query<User> = selectOneById(id) { id_, signId,
      password, authType, oauthName, extra_ ->
    User(
      id_,
      signId,
      password,
      authType,
      oauthName,
      extra_
    )
  }

  public override fun <T : Any> selectOneBySignIdAndAuthType(
    signId: String,
    authType: String,
    oauthName: String?,
    mapper: (Long, String, String?, String, String?, String?) -> T
  ): Query<T> = SelectOneBySignIdAndAuthTypeQuery(signId, authType, oauthName) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public override fun selectOneBySignIdAndAuthType(
    signId: String,
    authType: String,
    oauthName: String?
  ): Query<User> = selectOneBySignIdAndAuthType(signId, authType, oauthName) { id, signId_,
      password, authType_, oauthName_, extra ->
    User(
      id,
      signId_,
      password,
      authType_,
      oauthName_,
      extra
    )
  }

  /**
   * id is not in the column list, so the database supplies its value.
   */
  public override fun insert(
    signId: String,
    password: String?,
    authType: String,
    oauthName: String?,
    extra: String?
  ) {
    driver.execute(473679237, """
        |INSERT INTO user(signId, password, authType, oauthName, extra)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          // password, oauthName and extra may be null and are then bound as SQL NULL.
          bindString(1, signId)
          bindString(2, password)
          bindString(3, authType)
          bindString(4, oauthName)
          bindString(5, extra)
        }
    // Notifying only after execute means listeners re-query data that already holds the new row;
    // the lambda gathers all three lists from database.userQueries, not from this instance's
    // fields.
    notifyQueries(473679237, {database.userQueries.selectAll + database.userQueries.selectOneById +
        database.userQueries.selectOneBySignIdAndAuthType})
  }

  /**
   * Built on the selectOneById list, so an insert notification reaches queries of this class.
   */
  private inner class SelectOneByIdQuery<out T : Any>(
    @JvmField
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectOneById, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(1492478576, """
        |SELECT *
        |FROM user
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindLong(1, id)
        }

    public override fun toString(): String = "User.sq:selectOneById"
  }

  private inner class SelectOneBySignIdAndAuthTypeQuery<out T : Any>(
    @JvmField
    public val signId: String,
    @JvmField
    public val authType: String,
    @JvmField
    public val oauthName: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectOneBySignIdAndAuthType, mapper) {
    // The statement text depends on oauthName, so it is not cached (identifier null).
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM user
    |WHERE signId = ? AND authType = ? AND oauthName ${if (oauthName == null) "IS" else "="} ?
    """.trimMargin(), 3) {
      // With oauthName null the WHERE clause uses IS, because = NULL never matches in SQL; bound
      // values stay in the order signId, authType, oauthName.
      bindString(1, signId)
      bindString(2, authType)
      bindString(3, oauthName)
    }

    /**
     * Labels the query by file and query name, matching the labels selectAll passes to Query.
     */
    public override fun toString(): String = "User.sq:selectOneBySignIdAndAuthType"
  }
}
