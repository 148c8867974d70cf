/*
 * Implements the dictionary queries on a SqlDriver. get builds a GetQuery that selects rows by key
 * and maps each cursor row through the caller's mapper. set writes with REPLACE INTO, then
 * notifies the queries held in database.dictionaryQueries.get so their listeners can re-run.
 */
package kim.jeonghyeon.db.kotlinsimplearchitecture

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import kim.jeonghyeon.db.Dictionary
import kim.jeonghyeon.db.DictionaryQueries

private class DictionaryQueriesImpl(
  private val database: SimpleDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), DictionaryQueries {
  // Live "get" queries, notified when the dictionary table changes
  internal val get: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The mapper relies on SELECT * returning key then value: key is force-unwrapped as non-null,
   * while value stays nullable.
   */
  override fun <T : Any> get(key: String, mapper: (key: String, value: String?) -> T): Query<T> =
      GetQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  override fun get(key: String): Query<Dictionary> = get(key) { key_, value_ ->
    Dictionary(
      key_,
      value_
    )
  }

  override fun set(key: String, value: String?) {
    driver.execute(1231745067, """
        |REPLACE INTO dictionary(key, value)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(1, key)
          bindString(2, value)
        }
    // Notifying after the write means listeners that re-execute see the new value.
    notifyQueries(1231745067, { database.dictionaryQueries.get })
  }

  /**
   * Passing the outer get list to Query is what lets set reach this query.
   */
  private inner class GetQuery<out T : Any>(
    @JvmField
    val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(get, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(1231733535, """
    |SELECT *
    |FROM dictionary
    |WHERE key = ?
    """.trimMargin(), 1) {
      bindString(1, key)
    }

    override fun toString(): String = "Dictionary.sq:get"
  }
}
