/*
 * Runs the real client classes over HTTP against a local server on a free port, backed by an
 * in-memory SimpleDB. It covers preferences, Basic and Digest sign-in and sign-out, bound batch
 * calls and error mapping. JUnit builds a new instance for each test, so each test gets its own
 * database, server and client, and stop closes them afterwards. The token map in SimpleApiUtil is
 * global, but it is keyed by origin and each server has a new port, so a token from one test is
 * not sent in another. Failures are checked through the ApiErrorBody that the thrown ApiError
 * carries.
 */
package kim.jeonghyeon.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.HttpHeaders
import kim.jeonghyeon.api.PreferenceApiImpl
import kim.jeonghyeon.auth.SignBasicApiImpl
import kim.jeonghyeon.auth.SignDigestApiImpl
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.net.error.ApiErrorBody
import kim.jeonghyeon.stub.inMemorySimpleDB
import kim.jeonghyeon.stub.md5
import kim.jeonghyeon.stub.startApiServerStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.util.Base64

/** The real clients over HTTP against the stand-in API server, started on a free port for each test. */
class ApiTest {
    private val db = inMemorySimpleDB()
    /**
     * Started while the instance is built, so each test method talks to its own server.
     */
    private val server = startApiServerStub(db, freePort())
    private val baseUrl = "http://127.0.0.1:${server.environment.connectors.first().port}"
    private val client = HttpClient(CIO)
    private val preferenceApi = PreferenceApiImpl(client, baseUrl)
    private val basicApi = SignBasicApiImpl(client, baseUrl)
    private val digestApi = SignDigestApiImpl(client, baseUrl)

    @AfterEach
    fun stop() {
        client.close()
        server.stop(0, 1000)
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns that port
     * number.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * For "amy" and "pw" this gives "Basic " plus base64("amy:pw").
     */
    private fun basic(signId: String, password: String) =
        "Basic " + Base64.getEncoder().encodeToString("$signId:$password".toByteArray())

    /**
     * Returns the body of the ApiError the call threw, or null when the call succeeded; any other
     * exception propagates.
     */
    private suspend fun errorOf(call: suspend () -> Unit): ApiErrorBody? =
        try {
            call()
            null
        } catch (e: ApiError) {
            e.body
        }

    @Test
    fun preferencesForAllAndPerUser() = runBlocking {
        db.preferenceForAllQueries.set("greeting", "hello")
        assertEquals("hello", preferenceApi.getString("greeting"))
        assertNull(preferenceApi.getString("missing"))
        // Before any sign-in the per-user write is rejected as Unauthorized.
        assertEquals(ApiErrorBody.Unauthorized, errorOf { preferenceApi.setStringPerUser("color", "blue") })

        basicApi.signUp("amy", "pw", null)
        basicApi.signIn(basic("amy", "pw"))
        preferenceApi.setStringPerUser("color", "blue")
        assertEquals("blue", preferenceApi.getStringPerUser("color"))
    }

    @Test
    fun basicSignUpInOut() = runBlocking {
        basicApi.signUp("amy", "pw", "extra")
        // Signing up the same id a second time fails, even with another password and no extra.
        assertEquals(ApiErrorBody.idAlreadyExists, errorOf { basicApi.signUp("amy", "other", null) })
        assertEquals(ApiErrorBody.credentialInvalid, errorOf { basicApi.signIn(basic("amy", "wrong")) })
        basicApi.signIn(basic("amy", "pw"))
        // A signed-in user with no stored value gets null, not an error.
        assertNull(preferenceApi.getStringPerUser("color"))
        basicApi.signOut()
        // After signOut, per-user reads are rejected as Unauthorized.
        assertEquals(ApiErrorBody.Unauthorized, errorOf { preferenceApi.getStringPerUser("color") })
    }

    /** Reads realm and nonce from getNonce's challenge, as the caller does. */
    private suspend fun challenge(): Pair<String, String> {
        // getNonce returns nothing itself; the challenge is in the response kept for getResponse.
        digestApi.getNonce()
        val challenge = getResponse()!!.headers[HttpHeaders.WWWAuthenticate]!!
        return challenge.substringAfter("realm=\"").substringBefore("\"") to
            challenge.substringAfter("nonce=\"").substringBefore("\"")
    }

    private fun digest(signId: String, ha1: String, realm: String, nonce: String): String {
        val uri = "/kim/jeonghyeon/auth/SignDigestApi/signIn"
        // Builds the response as md5(HA1:nonce:md5("POST:" + uri)), the same way Example does.
        val response = md5("$ha1:$nonce:${md5("POST:$uri")}")
        return "Digest username=\"$signId\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\""
    }

    @Test
    fun digestSignUpInOut() = runBlocking {
        // The failing sign-in below uses up this nonce, so the successful sign-in asks for a fresh
        // challenge.
        val (realm, nonce) = challenge()
        val ha1 = md5("bob:$realm:pw")
        digestApi.signUpHashed("bob", ha1, null)
        // The wrong HA1 comes from a wrong password with the real realm, so only the response hash
        // differs.
        val wrong = digest("bob", md5("bob:$realm:wrong"), realm, nonce)
        assertEquals(ApiErrorBody.credentialInvalid, errorOf { digestApi.signIn(wrong) })
        digestApi.signIn(digest("bob", ha1, realm, challenge().second))
        preferenceApi.setStringPerUser("color", "green")
        assertEquals("green", preferenceApi.getStringPerUser("color"))
        digestApi.signOut()
        assertEquals(ApiErrorBody.Unauthorized, errorOf { preferenceApi.getStringPerUser("color") })
    }

    @Test
    fun boundCallsGoInOneRequest() = runBlocking {
        db.preferenceForAllQueries.set("greeting", "hello")
        // Each result is the call's raw JSON text: a found string keeps its quotes and a missing
        // key gives "null".
        assertEquals(
            listOf("\"hello\"", "null"),
            bindApi({ preferenceApi.getString("greeting") }, { preferenceApi.getString("missing") })
        )
        // Once a user is signed in, a batch that includes a per-user read also succeeds; bindApi
        // switches to callWithAuth when any call is marked auth-required.
        basicApi.signUp("amy", "pw", null)
        basicApi.signIn(basic("amy", "pw"))
        preferenceApi.setStringPerUser("color", "blue")
        assertEquals(
            listOf("\"hello\"", "\"blue\""),
            bindApi({ preferenceApi.getString("greeting") }, { preferenceApi.getStringPerUser("color") })
        )
    }

    @Test
    fun errorsCarryTheServersBodyOrNoNetwork() = runBlocking {
        // A free port with nothing listening makes the connection fail, which maps to NoNetwork
        // with the IO error as its cause.
        val unreachable = PreferenceApiImpl(client, "http://127.0.0.1:${freePort()}")
        val error = try {
            unreachable.getString("greeting")
            null
        } catch (e: ApiError) {
            e
        }
        assertEquals(ApiErrorBody.NoNetwork, error?.body)
        assertNotNull(error?.cause)
        // Equality and hash of ApiErrorBody follow the code here: 404 with any message equals
        // NotFound, while 400 with the message "Not Found" does not.
        assertEquals(ApiErrorBody.NotFound, ApiErrorBody(404, "gone"))
        assertEquals(ApiErrorBody.NotFound.hashCode(), ApiErrorBody(404, null).hashCode())
        assertNotEquals(ApiErrorBody.NotFound, ApiErrorBody(400, "Not Found"))
    }
}
