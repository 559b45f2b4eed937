package com.brabevel.core.util

import android.view.View
import android.view.ViewTreeObserver

object Utils {

    /** Runs the action on the view's next global layout, then stops listening. */
    fun doOnceOnGlobalLayoutOfView(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }
}
