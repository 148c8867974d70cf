/*
 * Preference operations addressed by a key and id pair, usable inside Transacter transactions;
 * deleteAll takes only the id.
 */
package kim.jeonghyeon.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface PreferencePerUserQueries : Transacter {
  fun <T : Any> get(
    key: String,
    id: Long,
    mapper: (key: String, id: Long, value: String?) -> T
  ): Query<T>

  fun get(key: String, id: Long): Query<PreferencePerUser>

  fun set(key: String, id: Long, value: String?)

  fun delete(key: String, id: Long)

  fun deleteAll(id: Long)
}
