/*
 * Lets code outside this package reach the internal implementation through SimpleDB::class,
 * exposing the schema and building instances from a driver.
 */
@file:JvmName("SimpleDBImplKt")

package kim.jeonghyeon.db.kotlinsimplearchitecture

import com.squareup.sqldelight.db.SqlDriver
import kim.jeonghyeon.db.SimpleDB
import kotlin.reflect.KClass

public val KClass<SimpleDB>.schema: SqlDriver.Schema
  get() = SimpleDBImpl.Schema

public fun KClass<SimpleDB>.newInstance(driver: SqlDriver): SimpleDB = SimpleDBImpl(driver)
