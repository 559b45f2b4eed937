package com.brabevel.core.connectivity

import androidx.annotation.Keep
import com.brabevel.core.util.CppSharedPtr

/**
 * The result of one HTTP call as the native core reads it. A code of 0 means that no HTTP
 * response was received.
 */
@Keep
data class ApiResponse(
    val message: String = "",
    val responseString: String = "",
    val httpResponseCode: Int = 0,
    val stackTraces: String = "",
) {
    /** Hands a copy of this response to the native core. */
    fun toSharedPtr(): CppSharedPtr<ApiResponse> = create0(message, responseString, httpResponseCode, stackTraces)

    private external fun create0(
        message: String,
        responseString: String,
        httpResponseCode: Int,
        stackTraces: String,
    ): CppSharedPtr<ApiResponse>

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
