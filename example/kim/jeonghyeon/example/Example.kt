/*
 * Runs the client library end to end against a local server backed by an in-memory SimpleDB. It
 * covers preference reads, Basic and Digest sign-in with a per-user preference in between, a bound
 * batch of two calls and a rejected password, then the flow and view-model closures and a Deeplink
 * match. All clients share one HttpClient and one base URL. Per-user calls only succeed between a
 * sign-in and its sign-out, so the order of the steps matters. Digest sign-in needs getNonce to
 * run just before it, because realm and nonce are read from the response kept by setResponse.
 */
package kim.jeonghyeon.example

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.HttpHeaders
import kim.jeonghyeon.api.PreferenceApiImpl
import kim.jeonghyeon.auth.SignBasicApiImpl
import kim.jeonghyeon.auth.SignDigestApiImpl
import kim.jeonghyeon.client.BaseViewModel
import kim.jeonghyeon.client.BaseViewModelWithSourceInlinedWithSourceClosure
import kim.jeonghyeon.client.Deeplink
import kim.jeonghyeon.client.FlowExWithSourceInlinedWithSourceClosure1x1x1
import kim.jeonghyeon.client.FlowExWithSourceInvokeSuspendInlinedTransformClosure1x1x1
import kim.jeonghyeon.net.bindApi
import kim.jeonghyeon.net.error.ApiError
import kim.jeonghyeon.net.getResponse
import kim.jeonghyeon.stub.inMemorySimpleDB
import kim.jeonghyeon.stub.md5
import kim.jeonghyeon.stub.startApiServerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Base64

/** Runs each job of the library once against the stand-in API server (port: setting `stub.port`). */
fun main() = runBlocking {
    val db = inMemorySimpleDB()
    val server = startApiServerStub(db)
    // The port is read back from the started server's first connector, so the URL stays right
    // whichever port startApiServerStub bound.
    val baseUrl = "http://127.0.0.1:${server.environment.connectors.first().port}"
    val client = HttpClient(CIO)
    val preferenceApi = PreferenceApiImpl(client, baseUrl)
    val basicApi = SignBasicApiImpl(client, baseUrl)
    val digestApi = SignDigestApiImpl(client, baseUrl)

    // The value is written straight into the database, not through the API, so the getString below
    // shows that the server reads this same SimpleDB.
    db.preferenceForAllQueries.set("greeting", "hello")
    println("J1 getString(greeting): ${preferenceApi.getString("greeting")}")

    basicApi.signUp("alice", "secret", null)
    // The header is "Basic " plus the base64 of the bytes of "signId:password".
    basicApi.signIn("Basic " + Base64.getEncoder().encodeToString("alice:secret".toByteArray()))
    preferenceApi.setStringPerUser("color", "blue")
    println("J2 signed in as alice; getStringPerUser(color): ${preferenceApi.getStringPerUser("color")}")
    // Both calls go out in one request, and each result is that call's raw JSON text, so a string
    // comes back with its quotes (ApiTest expects "\"hello\"").
    println("J4 bound getString + getStringPerUser: " +
        bindApi({ preferenceApi.getString("greeting") }, { preferenceApi.getStringPerUser("color") }))
    basicApi.signOut()
    println("J2 signed out")
    // The wrong password makes the server answer with an error status; validateResponse in callApi
    // turns that into an ApiError that carries the server's body.
    try {
        basicApi.signIn("Basic " + Base64.getEncoder().encodeToString("alice:wrong".toByteArray()))
    } catch (e: ApiError) {
        println("J5 wrong password: ApiError ${e.body}")
    }

    digestApi.getNonce()
    // getNonce returns nothing, so the challenge is read from the WWW-Authenticate header of the
    // latest kept response; either !! throws if no response was kept or the header is absent.
    val challenge = getResponse()!!.headers[HttpHeaders.WWWAuthenticate]!!
    // This is a plain substring search: for Digest realm="r", nonce="n" it yields r and n, but a
    // missing field gives a wrong value instead of an error.
    val realm = challenge.substringAfter("realm=\"").substringBefore("\"")
    val nonce = challenge.substringAfter("nonce=\"").substringBefore("\"")
    // HA1 = md5("signId:realm:password") is what signUpHashed sends, and it is reused below in the
    // response hash.
    val ha1 = md5("bob:$realm:pass")
    digestApi.signUpHashed("bob", ha1, null)
    // The same uri string goes into the header and into HA2, because the check on the server
    // recomputes HA2 from the header's uri.
    val uri = "/kim/jeonghyeon/auth/SignDigestApi/signIn"
    // response = md5(HA1:nonce:HA2) with HA2 = md5("POST:uri"), the Digest form without qop;
    // "POST" must equal the method the server receives.
    val response = md5("$ha1:$nonce:${md5("POST:$uri")}")
    digestApi.signIn("Digest username=\"bob\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"")
    preferenceApi.setStringPerUser("color", "green")
    println("J3 signed in as bob by digest; getStringPerUser(color): ${preferenceApi.getStringPerUser("color")}")
    digestApi.signOut()
    // Reads every user row straight from the database; on this fresh database that gives one BASIC
    // user and one DIGEST user.
    println("J6 users in SimpleDB: ${db.userQueries.selectAll().executeAsList().map { "${it.signId} (${it.authType})" }}")

    // A replay of 3 keeps the three transformed values for the later take(3), even though they are
    // emitted before anything collects.
    val withSource = MutableSharedFlow<Any?>(replay = 3)
    val transform: suspend FlowCollector<Any?>.(Any?) -> Unit = { emit((it as Int) * 10) }
    val closure = BaseViewModelWithSourceInlinedWithSourceClosure(
        withSource, CoroutineScope(Dispatchers.Default), flowOf(1, 2, 3), transform
    )
    // Passing true starts the transform. As ClientTest checks, the launched coroutine ends
    // cancelled and withSource then holds 10, 20, 30.
    val waiting = launch { closure(true) }
    waiting.join()
    println("J7 waiting coroutine cancelled: ${waiting.isCancelled}; withSource: ${withSource.take(3).toList()}")

    // Used as the body of flow { }, the closure forwards each source value unchanged: [1, 2, 3].
    println("J8 forwarded: ${flow(FlowExWithSourceInlinedWithSourceClosure1x1x1(flowOf(1, 2, 3))).toList()}")
    val transformed = FlowExWithSourceInvokeSuspendInlinedTransformClosure1x1x1<Int, String>(flowOf(1, 2)) { collector, value ->
        collector.emit("#$value")
    }
    println("J8 transformed: ${flow(transformed).toList()}")

    val deeplink = Deeplink("app://home", BaseViewModel::class) { BaseViewModel() }
    println("J9 matches app://home/1: ${deeplink.matches("app://home/1")}; app://settings: ${deeplink.matches("app://settings")}")

    client.close()
    // Gives a 100 ms grace period and a 1000 ms hard timeout for shutdown.
    server.stop(100, 1000)
}
