/*
 * Groups the preference and user query interfaces behind one Transacter, built from a SqlDriver.
 */
package kim.jeonghyeon.db

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import kim.jeonghyeon.db.kotlinsimplearchitecture.newInstance
import kim.jeonghyeon.db.kotlinsimplearchitecture.schema

interface SimpleDB : Transacter {
  val preferenceForAllQueries: PreferenceForAllQueries

  val preferencePerUserQueries: PreferencePerUserQueries

  val userQueries: UserQueries

  companion object {
    /**
     * This is a getter, so each read goes to schema on the class.
     */
    val Schema: SqlDriver.Schema
      get() = SimpleDB::class.schema

    /**
     * The operator invoke allows the SimpleDB(driver) call syntax.
     */
    operator fun invoke(driver: SqlDriver): SimpleDB = SimpleDB::class.newInstance(driver)
  }
}
