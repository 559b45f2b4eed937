/*
 * Runs NetworkService.submitHttp against a local MockWebServer. Each result is read back through
 * the native stub NativeCore.apiResponse, so what is compared is the ApiResponse that reached the
 * native core. Success compares whole ApiResponse values. Failures check the message and a code of
 * 0, or the HTTP code when there was an answer.
 */
package com.brabevel.core.connectivity

import com.brabevel.core.NativeCore
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    private val server = MockWebServer()
    private val service = NetworkService()

    @Before
    fun startServer() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stopServer() = server.shutdown()

    private fun submit(url: String, method: Int, data: String, headers: Map<String, String> = emptyMap()) =
        NativeCore.apiResponse(service.submitHttp(url, method, data, headers))

    @Test
    fun submitsTheRequestAndHandsTheAnswerToTheCore() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":7}"""))
        // On success, message and stackTraces stay empty and the body goes into responseString.
        // The POST body is sent as UTF-8 JSON together with the caller's headers.
        assertEquals(ApiResponse(responseString = """{"id":7}""", httpResponseCode = 201),
                submit(server.url("/sites").toString(), PTRHttpMethod.POST, """{"name":"a"}""", mapOf("X-Key" to "k1")))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("""{"name":"a"}""", request.body.readUtf8())
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
        assertEquals("k1", request.getHeader("X-Key"))
    }

    @Test
    fun methodZeroIsGetWithoutBody() {
        server.enqueue(MockResponse().setBody("sites"))
        // Method 0 is GET, and GET carries no body even when the data is non-empty.
        assertEquals(ApiResponse(responseString = "sites", httpResponseCode = 200), submit(server.url("/").toString(), 0, " "))
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals(0L, request.bodySize)
    }

    @Test
    fun failuresAnswerAMessageAndCode() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("no such site"))
        // An HTTP error answers the code with the text "Client Error" for 404, and the body is not
        // passed on.
        assertEquals(ApiResponse(message = "Client Error", httpResponseCode = 404), submit(server.url("/").toString(), 0, ""))

        val notHttp = "Not a valid https url: ftp://127.0.0.1/sites"
        // A non-HTTP URL gives the same text in message and responseString, with code 0.
        assertEquals(ApiResponse(notHttp, notHttp, 0), submit("ftp://127.0.0.1/sites", 0, ""))

        val noBody = submit(server.url("/").toString(), PTRHttpMethod.POST, "")
        assertEquals(0, noBody.httpResponseCode)
        // An empty body for POST fails before anything is sent, with OkHttp's message and code 0.
        assertEquals("method POST must have a request body.", noBody.message)

        val closed = server.url("/").toString()
        // Shutting the server down first makes the connection fail. stackTraces then holds the
        // trace of the ConnectException.
        server.shutdown()
        val unreachable = submit(closed, 0, "")
        assertEquals(0, unreachable.httpResponseCode)
        assertTrue(unreachable.message, unreachable.message.startsWith("Failed to connect to"))
        assertTrue(unreachable.stackTraces.contains("ConnectException"))
    }
}
