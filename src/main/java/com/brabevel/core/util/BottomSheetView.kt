/*
 * Gives an implementer a bottom sheet to drive. initBottomSheet installs a BottomSheetBehavior on
 * a CoordinatorLayout child and stores it in bottomSheet. It also registers a callback that keeps
 * bottomSheet.isExpanded current and forwards slide and state events to overridable hooks. expand
 * and collapse have two modes: when bottomSheet.view is non-null they animate the peek height,
 * otherwise they set the behavior state directly. bottomSheet must be assigned through
 * applyBottomSheetBehavior before any other member runs.
 */
package com.brabevel.core.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.nativecore.wrappers.Plog

interface BottomSheetView {

    var bottomSheet: BottomSheet

    fun onBottomSheetStateChanged(expanded: Boolean) {}

    fun onBottomSheetSlide(bottomSheetView: View, slideOffset: Float) {}

    fun isExpanded(): Boolean {
        return bottomSheet.isExpanded
    }

    fun isExpandedOrPeeking(): Boolean {
        // A sheet that is only peeking counts too: peek height 120 with isExpanded false returns
        // true.
        return bottomSheet.isExpanded || (bottomSheet.behavior.peekHeight > 0)
    }

    fun isCollapsing(): Boolean {
        // isExpanded changes only at EXPANDED, COLLAPSED or HIDDEN, so during SETTLING it still
        // holds the state being left.
        return isExpanded() && bottomSheet.behavior.state ==  BottomSheetBehavior.STATE_SETTLING
    }

    fun isExpanding(): Boolean {
        return !isExpanded() && bottomSheet.behavior.state ==  BottomSheetBehavior.STATE_SETTLING
    }

    fun toggleExpand() {
        if (isExpanded()) collapse()
        else expand()
    }

    fun initBottomSheet(view: View, hideable: Boolean = true, peekHeight: Int = 0, peekConstraintView: View? = null) {
        // Applies the behavior at once when attached; otherwise it defers through
        // Utils.doOnceOnGlobalLayoutOfView.
        if (view.isAttachedToWindow) {
            applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)
        } else {
            Utils.doOnceOnGlobalLayoutOfView(view) {
                applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)
            }
        }
    }

    fun applyBottomSheetBehavior(view: View, hideable: Boolean, peekHeight: Int, peekConstraintView: View?) {
        // The !! throws when the view's layout params are not CoordinatorLayout.LayoutParams,
        // because the helper returns null then.
        val behavior = applyBottomSheetBehaviorToView(view, hideable)!!
        // Assigned before the callback is added, because the callback writes to bottomSheet.
        bottomSheet = BottomSheet(behavior, peekConstraintView, hideable)

        behavior.addBottomSheetCallback(object : BottomSheetSimpleCallback() {
            override fun onSlide(bottomSheetView: View, slideOffset: Float) {
                onBottomSheetSlide(bottomSheetView, slideOffset)
            }

            override fun onStateChanged(isExpanded: Boolean) {
                // The flag is updated before the hook, so a hook that calls isExpanded() sees the
                // new state.
                bottomSheet.isExpanded = isExpanded
                onBottomSheetStateChanged(isExpanded)
            }
        })
        behavior.peekHeight = peekHeight
    }

    fun expand() {
        if (bottomSheet.view != null) {
            // A measure spec of 0 means UNSPECIFIED with size 0, so the view takes its natural
            // height, which becomes the target peek height.
            bottomSheet.view!!.measure(0, 0)
            // Hiding is turned off so the sheet stays on screen while its peek height grows.
            bottomSheet.behavior.isHideable = false
            bottomSheet.view!!.post {
                animatePeekHeight(bottomSheet.view!!.measuredHeight)
            }
        } else {
            bottomSheet.behavior.state = STATE_EXPANDED
        }
    }

    fun collapse() {
        // From fully expanded, the peek height is zeroed (when a view is set) and the state set to
        // COLLAPSED. From any other state, only a hideable sheet animates its peek down to 0;
        // otherwise nothing happens.
        if (bottomSheet.behavior.state == STATE_EXPANDED) {
            if (bottomSheet.view != null) {
                if (bottomSheet.hideable) bottomSheet.behavior.isHideable = true
                bottomSheet.behavior.peekHeight = 0
            }

            bottomSheet.behavior.state = STATE_COLLAPSED
        } else if (bottomSheet.hideable) {
            bottomSheet.behavior.isHideable = true
            animatePeekHeight(0)
        }
    }

    fun animatePeekHeight(to: Int) {
        // Starts from the current peek height, so an animation interrupted midway continues from
        // where it stopped.
        val animator: ValueAnimator = ValueAnimator.ofInt(bottomSheet.behavior.peekHeight,
                to)

        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = this@BottomSheetView.onAnimationEnd(to)
        })
        animator.addUpdateListener { updatedAnimation ->
            run {
                bottomSheet.behavior.peekHeight = updatedAnimation.animatedValue as Int
                // animatedValue is boxed, so == compares values and is true on the final frame,
                // even when the target is 0.
                if (updatedAnimation.animatedValue == to) {
                    bottomSheet.view?.visibility = View.VISIBLE
                }
                onAnimationUpdate(updatedAnimation.animatedValue as Int, to)
            }
        }
        // Runs for 450 ms, easing out with a deceleration factor of 2.
        animator.duration = 450
        animator.interpolator = DecelerateInterpolator(2f)
        animator.start()
    }

    /**
     * Empty hook, called with the target height when the animation ends.
     */
    fun onAnimationEnd(peekHeight: Int) {

    }

    /**
     * Empty hook, called each frame with the current height and the target.
     */
    fun onAnimationUpdate(progress: Int, finalValue: Int) {

    }

    companion object {
        /**
         * Returns null unless the view sits directly in a CoordinatorLayout. Otherwise it installs
         * a fresh behavior and reads it back through BottomSheetBehavior.from.
         */
        fun applyBottomSheetBehaviorToView(v: View, hideable: Boolean): BottomSheetBehavior<View>? {
            if (v.layoutParams is CoordinatorLayout.LayoutParams) {
                (v.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                        BottomSheetBehavior<View>()
                v.requestLayout()
                val behavior = BottomSheetBehavior.from<View>(v)
                behavior.isHideable = hideable
                return behavior
            }

            return null
        }

        /**
         * Reduces the raw states to a single expanded flag and reports only real changes.
         */
        abstract class BottomSheetSimpleCallback : BottomSheetBehavior.BottomSheetCallback() {

            /**
             * Starts false, so an initial COLLAPSED or HIDDEN is not reported, but the first
             * EXPANDED is.
             */
            var isExpanded: Boolean = false

            private fun onInternalStateChanged(isExpanded: Boolean) {
                if (this.isExpanded != isExpanded) {
                    this.isExpanded = isExpanded
                    onStateChanged(isExpanded)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            open override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        onInternalStateChanged(true)
                    }
                    // A hidden sheet counts as not expanded; dragging, settling and any other
                    // states are only logged.
                    BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                        onInternalStateChanged(false)
                    }
                    else -> Plog.v("Do nothing with state change to: $newState")
                }
            }

            abstract fun onStateChanged(isExpanded: Boolean)
        }

    }

}
