/*
 * Performs blocking HTTP calls through one shared OkHttpClient and reports every outcome as an
 * ApiResponse converted with toSharedPtr, so callers get a value instead of an exception. The
 * companion init loads the multiplatform library when the class is first initialized, before the
 * external create0 call that fills cppSharedPtr. Code 0 marks results that never got an HTTP
 * status.
 */
package com.brabevel.core.connectivity

import android.webkit.URLUtil
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class NetworkService {

    val executor: Executor = Executors.newSingleThreadExecutor()
    /**
     * callTimeout limits the whole call, redirects included, to 90 seconds, while the read and
     * write timeouts limit each socket operation.
     */
    val client = OkHttpClient.Builder()
        .callTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    val cppSharedPtr: CppSharedPtr<NetworkService> = create0()

    /**
     * @param method check [PTRHttpMethod]
     * @param headers default is empty
     */
    fun submitHttp(
        url: String,
        @PTRHttpMethod
        method: Int = 0,
        data: String,
        headers: Map<String, String> = emptyMap(),
    ): CppSharedPtr<ApiResponse> {
        // Only http or https URLs pass; an ftp URL, for instance, returns code 0 with the error
        // text in both leading arguments, and no request is sent.
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            val err = "Not a valid https url: $url"
            Plog.e(err)
            return ApiResponse(err, err, 0).toSharedPtr()
        }

        try {
            // A blank payload sends no body, which OkHttp requires for GET; a method that OkHttp
            // refuses with or without a body is answered from the catch block.
            val body = if (data.isBlank()) null else data.toRequestBody(JSON)
            val request = okhttp3.Request.Builder()
                .url(url)
                .method(PTRHttpMethod.toMethodName(method), body)
                .also {
                    headers.forEach { (key, value) ->
                        it.addHeader(key, value)
                    }
                }
                .build()

            // Blocks the calling thread until a response arrives, or until a timeout throws into
            // the catch block.
            val response = client.newCall(request).execute()

            // A 404, for example, returns code 404 with the status message; closing drops the
            // unread body and frees the connection.
            if (!response.isSuccessful) {
                response.close()
                return ApiResponse(
                    message = response.message,
                    httpResponseCode = response.code
                ).toSharedPtr()
            }

            // string() reads the whole body and closes it.
            val data = response.body?.string() ?: ""
            return ApiResponse(
                responseString = data,
                httpResponseCode = response.code
            ).toSharedPtr()
        } catch (e: Throwable) {
            return ApiResponse(
                message = e.message ?: "unknown",
                stackTraces = e.stackTraceToString(),
                httpResponseCode = 0
            ).toSharedPtr()
        }
    }

    private external fun create0(): CppSharedPtr<NetworkService>

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }

        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
