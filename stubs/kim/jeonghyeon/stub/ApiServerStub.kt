/*
 * STAND-IN: the API server that the clients in api/, auth/ and net/ call cannot be had here.
 * This small Ktor server on this machine serves PreferenceApi, SignBasicApi, SignDigestApi and
 * ApiBindingApi, keeping users and preferences through the project's own SimpleDB on SQLite.
 * Its sign-in is a plain stand-in: tokens are random and kept in memory.
 */
package kim.jeonghyeon.stub

import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import io.ktor.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.request.httpMethod
import io.ktor.request.path
import io.ktor.request.receiveText
import io.ktor.response.header
import io.ktor.response.respondText
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import kim.jeonghyeon.annotation.ApiParameterType
import kim.jeonghyeon.db.SimpleDB
import kim.jeonghyeon.net.ApiCallInfo
import kim.jeonghyeon.net.SimpleApiUtil.HEADER_TOKEN
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.net.error.ApiErrorBody
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

const val REALM = "kim.jeonghyeon"

fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun inMemorySimpleDB(): SimpleDB = SimpleDB(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { SimpleDB.Schema.create(it) })

/**
 * Starts the stand-in on 127.0.0.1 at [port] (setting `stub.port`, 8080 when unset), keeping its data in [db].
 */
fun startApiServerStub(db: SimpleDB, port: Int = System.getProperty("stub.port", "8080").toInt()): ApplicationEngine {
    val stub = ApiServerStub(db)
    return embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            post("{path...}") {
                val request = call.request
                val answer = stub.handle(
                    request.httpMethod.value,
                    request.path().removePrefix("/"),
                    Json.parseToJsonElement(call.receiveText().ifEmpty { "{}" }).jsonObject
                ) { request.headers[it] }
                answer.headers.forEach { (name, value) -> call.response.header(name, value) }
                call.respondText(answer.text, ContentType.Application.Json, answer.status)
            }
        }
    }.start(wait = false)
}

class ApiServerStub(private val db: SimpleDB) {
    class Answer(val status: HttpStatusCode, val text: String, val headers: Map<String, String> = emptyMap())

    /** Signed-in tokens and their user ids. */
    private val tokens = ConcurrentHashMap<String, Long>()

    /** Nonces handed out by getNonce and not yet used. */
    private val nonces = ConcurrentHashMap.newKeySet<String>()

    fun handle(method: String, path: String, params: JsonObject, header: (String) -> String?): Answer = try {
        fun string(name: String) = params[name]?.jsonPrimitive?.contentOrNull
        fun userId() = header(HEADER_TOKEN)?.let { tokens[it] } ?: throw ApiError(ApiErrorBody.Unauthorized)
        when (path.removePrefix("kim/jeonghyeon/")) {
            "api/PreferenceApi/getString" ->
                value(db.preferenceForAllQueries.get(string("key")!!).executeAsOneOrNull()?.value)
            "api/PreferenceApi/getStringPerUser" ->
                value(db.preferencePerUserQueries.get(string("key")!!, userId()).executeAsOneOrNull()?.value)
            "api/PreferenceApi/setStringPerUser" -> {
                db.preferencePerUserQueries.set(string("key")!!, userId(), string("value"))
                ok
            }
            "auth/SignBasicApi/signUp" -> signUp(string("signId")!!, string("password")!!, "BASIC", string("extra"))
            "auth/SignBasicApi/signIn" -> signInBasic(header(HttpHeaders.Authorization))
            "auth/SignDigestApi/signUpHashed" -> signUp(string("signId")!!, string("ha1")!!, "DIGEST", string("extra"))
            "auth/SignDigestApi/getNonce" -> {
                val nonce = UUID.randomUUID().toString().also { nonces.add(it) }
                Answer(HttpStatusCode.OK, "", mapOf(HttpHeaders.WWWAuthenticate to "Digest realm=\"$REALM\", nonce=\"$nonce\""))
            }
            "auth/SignDigestApi/signIn" -> signInDigest(method, header(HttpHeaders.Authorization))
            "auth/SignBasicApi/signOut", "auth/SignDigestApi/signOut" -> {
                header(HEADER_TOKEN)?.let { tokens.remove(it) }
                ok
            }
            "net/ApiBindingApi/call" -> bound(params, null)
            "net/ApiBindingApi/callWithAuth" -> bound(params, header(HEADER_TOKEN))
            else -> throw ApiError(ApiErrorBody.NotFound)
        }
    } catch (e: ApiError) {
        val status = if (e.body.code in 400..599) HttpStatusCode.fromValue(e.body.code) else HttpStatusCode.BadRequest
        Answer(status, Json.encodeToString(ApiErrorBody.serializer(), e.body))
    }

    private val ok = Answer(HttpStatusCode.OK, "")

    private fun value(value: String?) = Answer(HttpStatusCode.OK, (value?.let(::JsonPrimitive) ?: JsonNull).toString())

    private fun signUp(signId: String, password: String, authType: String, extra: String?): Answer {
        if (db.userQueries.selectOneBySignIdAndAuthType(signId, authType, null).executeAsOneOrNull() != null) {
            throw ApiError(ApiErrorBody.idAlreadyExists)
        }
        db.userQueries.insert(signId, password, authType, null, extra)
        return ok
    }

    private fun signedIn(userId: Long): Answer {
        val token = UUID.randomUUID().toString().also { tokens[it] = userId }
        return Answer(HttpStatusCode.OK, "", mapOf(HEADER_TOKEN to token))
    }

    private fun signInBasic(authorization: String?): Answer {
        val idAndPassword = authorization?.removePrefix("Basic ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
            ?: throw ApiError(ApiErrorBody.credentialInvalid)
        val user = db.userQueries
            .selectOneBySignIdAndAuthType(idAndPassword.substringBefore(":"), "BASIC", null).executeAsOneOrNull()
        if (user == null || user.password != idAndPassword.substringAfter(":", "")) {
            throw ApiError(ApiErrorBody.credentialInvalid)
        }
        return signedIn(user.id)
    }

    private fun signInDigest(method: String, authorization: String?): Answer {
        val fields = authorization?.removePrefix("Digest ")?.split(",")
            ?.associate { it.substringBefore("=").trim() to it.substringAfter("=").trim().removeSurrounding("\"") }
            ?: emptyMap()
        val user = fields["username"]
            ?.let { db.userQueries.selectOneBySignIdAndAuthType(it, "DIGEST", null).executeAsOneOrNull() }
        val nonce = fields["nonce"]
        if (user == null || fields["realm"] != REALM || nonce == null || !nonces.remove(nonce) ||
            fields["response"] != md5("${user.password}:$nonce:${md5("$method:${fields["uri"]}")}")
        ) {
            throw ApiError(ApiErrorBody.credentialInvalid)
        }
        return signedIn(user.id)
    }

    /** Runs each bound call through [handle], under [token]; answers their texts, or the first error. */
    private fun bound(params: JsonObject, token: String?): Answer {
        val callInfos = Json.decodeFromJsonElement(ListSerializer(ApiCallInfo.serializer()), params["apiCallInfos"]!!)
        val texts = callInfos.map { info ->
            val body = info.parameters.filter { it.apiParameterType == ApiParameterType.NONE }
                .associate { it.name to (it.element ?: JsonNull) }
            val headers = info.parameters.filter { it.apiParameterType == ApiParameterType.HEADER }
                .associate { (it.key ?: it.name) to it.stringValue }
            val answer = handle(info.httpMethod.value, "${info.mainPath}/${info.methodName}", JsonObject(body)) {
                if (it == HEADER_TOKEN) token else headers[it]
            }
            if (!answer.status.isSuccess()) return answer
            answer.text
        }
        return Answer(HttpStatusCode.OK, Json.encodeToString(ListSerializer(String.serializer()), texts))
    }
}
