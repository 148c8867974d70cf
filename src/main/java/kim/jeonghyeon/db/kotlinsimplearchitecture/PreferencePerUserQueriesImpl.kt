/*
 * Stores preference values keyed by both a key string and a numeric id. The `get` overloads build
 * GetQuery objects whose execute selects the single row for that pair. `set`, `delete` and
 * `deleteAll` each run one write statement and then notify the listener list `get` on
 * database.preferencePerUserQueries, so live queries re-read their data. Every write notifies that
 * whole list, whichever id it touched.
 */
package kim.jeonghyeon.db.kotlinsimplearchitecture

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import kim.jeonghyeon.db.PreferencePerUser
import kim.jeonghyeon.db.PreferencePerUserQueries
import kotlin.jvm.JvmField

internal class PreferencePerUserQueriesImpl(
  private val database: SimpleDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), PreferencePerUserQueries {
  /**
   * Registered GetQuery listeners; a copy-on-write list allows iteration during notifyQueries
   * while queries subscribe or unsubscribe.
   */
  internal val get: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Cursor columns follow SELECT * order: 0 key and 1 id are asserted non-null, and 2 value may be
   * null.
   */
  public override fun <T : Any> get(
    key: String,
    id: Long,
    mapper: (
      `key`: String,
      id: Long,
      `value_`: String?,
    ) -> T
  ): Query<T> = GetQuery(key, id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)
    )
  }

  public override fun get(key: String, id: Long): Query<PreferencePerUser> = get(key, id) { key_,
      id_, value_ ->
    PreferencePerUser(
      key_,
      id_,
      value_
    )
  }

  public override fun `set`(key: String, id: Long, `value`: String?) {
    // Parameters bind in order: key, id, value. REPLACE overwrites an existing row when the key/id
    // pair conflicts with a unique constraint.
    driver.execute(1783138810, """
        |REPLACE INTO preferencePerUser(key, id, value)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(1, key)
          bindLong(2, id)
          bindString(3, value)
        }
    notifyQueries(1783138810) { database.preferencePerUserQueries.get }
  }

  public override fun delete(key: String, id: Long) {
    driver.execute(903196947, """
        |DELETE FROM preferencePerUser
        |WHERE key = ? AND id = ?
        """.trimMargin(), 2) {
          bindString(1, key)
          bindLong(2, id)
        }
    notifyQueries(903196947) { database.preferencePerUserQueries.get }
  }

  public override fun deleteAll(id: Long) {
    // Removes every key stored under one id, for example all preferences of id 7, and not just a
    // single key.
    driver.execute(-829795442, """
        |DELETE FROM preferencePerUser
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindLong(1, id)
        }
    // All `get` listeners are notified, including queries for other ids, which then simply re-read
    // unchanged rows.
    notifyQueries(-829795442) { database.preferencePerUserQueries.get }
  }

  private inner class GetQuery<out T : Any>(
    @JvmField
    public val key: String,
    @JvmField
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(get, mapper) {
    /**
     * Both filters are bound on each execution, with key at position 1 and id at position 2,
     * matching the WHERE order.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(1783127278, """
    |SELECT *
    |FROM preferencePerUser
    |WHERE key = ? AND id = ?
    """.trimMargin(), 2) {
      bindString(1, key)
      bindLong(2, id)
    }

    public override fun toString(): String = "PreferencePerUser.sq:get"
  }
}
