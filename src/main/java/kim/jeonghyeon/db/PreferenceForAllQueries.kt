/*
 * Key-based read, write and delete operations on PreferenceForAll rows, usable inside Transacter
 * transactions.
 */
package kim.jeonghyeon.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface PreferenceForAllQueries : Transacter {
  /**
   * The mapper gets each column, so callers can build any non-null type.
   */
  fun <T : Any> get(key: String, mapper: (key: String, value: String?) -> T): Query<T>

  fun get(key: String): Query<PreferenceForAll>

  fun set(key: String, value: String?)

  fun delete(key: String)
}
