/*
 * Reads and writes a key/value preference table through a SqlDriver. Both `get` overloads wrap a
 * bound key in a GetQuery whose execute runs the SELECT, while `set` and `delete` run writes and
 * then call notifyQueries. That call goes to the listener list named `get` on
 * database.preferenceForAllQueries, so registered queries re-run after each change.
 */
package kim.jeonghyeon.db.kotlinsimplearchitecture

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import kim.jeonghyeon.db.PreferenceForAll
import kim.jeonghyeon.db.PreferenceForAllQueries
import kotlin.jvm.JvmField

internal class PreferenceForAllQueriesImpl(
  private val database: SimpleDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), PreferenceForAllQueries {
  /**
   * Listeners for GetQuery instances; it is a copy-on-write list, so it can be iterated during
   * notification while queries are added or removed.
   */
  internal val get: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position from SELECT *: index 0 is the key, asserted non-null, and index 1
   * is the value, which may be null.
   */
  public override fun <T : Any> get(key: String, mapper: (
    `key`: String,
    `value_`: String?,
  ) -> T): Query<T> = GetQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public override fun get(key: String): Query<PreferenceForAll> = get(key) { key_, value_ ->
    PreferenceForAll(
      key_,
      value_
    )
  }

  public override fun `set`(key: String, `value`: String?) {
    // REPLACE INTO inserts the row, or overwrites it when the key conflicts with a unique
    // constraint; a null value is bound as SQL NULL.
    driver.execute(-652343410, """
        |REPLACE INTO preferenceForAll(key, value)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(1, key)
          bindString(2, value)
        }
    // The same identifier as the statement is passed, so the notification is tied to this write.
    notifyQueries(-652343410) { database.preferenceForAllQueries.get }
  }

  public override fun delete(key: String) {
    driver.execute(334912255, """
        |DELETE FROM preferenceForAll
        |WHERE key = ?
        """.trimMargin(), 1) {
          bindString(1, key)
        }
    notifyQueries(334912255) { database.preferenceForAllQueries.get }
  }

  private inner class GetQuery<out T : Any>(
    @JvmField
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(get, mapper) {
    /**
     * Each execute rebinds the stored key, so a re-run after notification reads the current row.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-652354942, """
    |SELECT *
    |FROM preferenceForAll
    |WHERE key = ?
    """.trimMargin(), 1) {
      bindString(1, key)
    }

    public override fun toString(): String = "PreferenceForAll.sq:get"
  }
}
