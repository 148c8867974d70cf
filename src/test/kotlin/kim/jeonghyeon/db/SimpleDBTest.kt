/*
 * Tests the generated SQL queries on an in-memory SQLite database, and JUnit makes a new one for
 * each test because it creates a fresh instance per test. It checks user lookups by sign id, auth
 * type and oauth name, and how set, get and delete behave for shared and per-user preferences.
 */
package kim.jeonghyeon.db

import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SimpleDBTest {
    /**
     * The schema has to be created on the driver before SimpleDB runs any query.
     */
    private val db = SimpleDB(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { SimpleDB.Schema.create(it) })

    @Test
    fun usersAreFoundBySignIdAndAuthTypeWithOrWithoutOauthName() {
        db.userQueries.insert("amy", "pw", "BASIC", null, null)
        db.userQueries.insert("amy", null, "OAUTH", "google", "extra")
        val all = db.userQueries.selectAll().executeAsList()
        assertEquals(listOf("BASIC", "OAUTH"), all.map { it.authType })
        assertEquals(all[1], db.userQueries.selectOneById(all[1].id).executeAsOne())
        // A null oauth name matches only a row whose oauth name is null, so the OAUTH row with
        // "google" is not found by a null lookup.
        assertEquals(all[0], db.userQueries.selectOneBySignIdAndAuthType("amy", "BASIC", null).executeAsOneOrNull())
        assertEquals(all[1], db.userQueries.selectOneBySignIdAndAuthType("amy", "OAUTH", "google").executeAsOneOrNull())
        assertNull(db.userQueries.selectOneBySignIdAndAuthType("amy", "OAUTH", "apple").executeAsOneOrNull())
        assertNull(db.userQueries.selectOneBySignIdAndAuthType("amy", "OAUTH", null).executeAsOneOrNull())
    }

    @Test
    fun preferenceForAllKeepsOneRowPerKey() {
        val queries = db.preferenceForAllQueries
        queries.set("key", "1")
        // Setting the same key again replaces its row, so exactly one row with "2" remains.
        queries.set("key", "2")
        assertEquals(listOf(PreferenceForAll("key", "2")), queries.get("key").executeAsList())
        queries.delete("key")
        assertNull(queries.get("key").executeAsOneOrNull())
    }

    @Test
    fun preferencePerUserDeleteAllRemovesOnlyThatUsersRows() {
        val queries = db.preferencePerUserQueries
        queries.set("key", 1, "a")
        // Rows are keyed by key and user id: "b" replaces "a" for user 1, while user 2's row stays
        // separate.
        queries.set("key", 1, "b")
        queries.set("other", 1, "c")
        queries.set("key", 2, "d")
        assertEquals(listOf(PreferencePerUser("key", 1, "b")), queries.get("key", 1).executeAsList())
        queries.delete("other", 1)
        assertNull(queries.get("other", 1).executeAsOneOrNull())
        // deleteAll(1) removes every row of user 1 but leaves user 2's "d".
        queries.deleteAll(1)
        assertNull(queries.get("key", 1).executeAsOneOrNull())
        assertEquals("d", queries.get("key", 2).executeAsOne().value)
    }
}
