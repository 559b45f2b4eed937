package com.brabevel.core.connectivity

import androidx.annotation.IntDef

/**
 * The HTTP method codes that the native core passes to [NetworkService.submitHttp].
 */
@IntDef(PTRHttpMethod.GET, PTRHttpMethod.POST, PTRHttpMethod.PUT, PTRHttpMethod.DELETE)
@Retention(AnnotationRetention.SOURCE)
annotation class PTRHttpMethod {
    companion object {
        const val GET = 0
        const val POST = 1
        const val PUT = 2
        const val DELETE = 3

        /** Unknown codes are sent as GET. */
        fun toMethodName(@PTRHttpMethod method: Int): String = when (method) {
            POST -> "POST"
            PUT -> "PUT"
            DELETE -> "DELETE"
            else -> "GET"
        }
    }
}
