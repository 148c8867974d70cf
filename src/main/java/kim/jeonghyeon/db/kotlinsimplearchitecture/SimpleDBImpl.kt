/*
 * Backs the SimpleDB interface with one SQLDelight driver. It passes that driver, and itself as
 * the transacter, to each of its three query objects, so they all run against one connection and
 * share its transactions. The nested Schema reports version 1 and creates the tables those queries
 * use.
 */
package kim.jeonghyeon.db.kotlinsimplearchitecture

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import kim.jeonghyeon.db.SimpleDB

internal class SimpleDBImpl(
    driver: SqlDriver
) : TransacterImpl(driver), SimpleDB {
  /**
   * Each query object gets this instance as its transacter, so calls from different query objects
   * can join the same transaction.
   */
  override val preferenceForAllQueries: PreferenceForAllQueriesImpl = PreferenceForAllQueriesImpl(this, driver)

  override val preferencePerUserQueries: PreferencePerUserQueriesImpl = PreferencePerUserQueriesImpl(this, driver)

  override val userQueries: UserQueriesImpl = UserQueriesImpl(this, driver)

  object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    override fun create(driver: SqlDriver) {
      // The composite primary key allows one value per key for each id.
      driver.execute(null, """
          |CREATE TABLE preferencePerUser (
          |  key TEXT NOT NULL,
          |  id INTEGER NOT NULL,
          |  value TEXT,
          |  PRIMARY KEY (key, id)
          |)
          """.trimMargin(), 0, null)
      driver.execute(null, """
          |CREATE TABLE user (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  signId TEXT NOT NULL,
          |  password TEXT,
          |  authType TEXT NOT NULL,
          |  oauthName TEXT,
          |  extra TEXT
          |)
          """.trimMargin(), 0, null)
      // Here the key alone is the primary key, so each key holds at most one value.
      driver.execute(null, """
          |CREATE TABLE preferenceForAll (
          |  key TEXT PRIMARY KEY,
          |  value TEXT
          |)
          """.trimMargin(), 0, null)
      // Indexes signId so lookups filtering on it avoid a full table scan.
      driver.execute(null, """
          |CREATE INDEX idx_user_signId
          |ON user (signId)
          """.trimMargin(), 0, null)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
    }
  }
}
