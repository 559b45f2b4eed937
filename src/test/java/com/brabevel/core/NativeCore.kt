package com.brabevel.core

import com.brabevel.core.connectivity.ApiResponse
import com.brabevel.core.positioning.model.ARLocation
import com.brabevel.core.util.CppSharedPtr

/** The native core's side that a test plays, in stubs/native/multiplatform.c. */
object NativeCore {
    init {
        System.loadLibrary("multiplatform")
    }

    external fun arLocation(x: Float, y: Float, z: Float, valid: Boolean): CppSharedPtr<ARLocation>

    external fun apiResponse(response: CppSharedPtr<ApiResponse>): ApiResponse
}
