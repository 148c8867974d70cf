/*
 * Declares dictionary access: read a key as a Query, with a custom mapper or as Dictionary, or
 * write a nullable value.
 */
package kim.jeonghyeon.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface DictionaryQueries : Transacter {
  fun <T : Any> get(key: String, mapper: (key: String, value: String?) -> T): Query<T>

  fun get(key: String): Query<Dictionary>

  fun set(key: String, value: String?)
}
