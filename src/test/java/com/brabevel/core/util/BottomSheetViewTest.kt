/*
 * Tests the BottomSheetView interface under Robolectric through Sheet, a small implementation
 * whose CoordinatorLayout is set as a real activity's content. Each test calls initBottomSheet and
 * expand, collapse or toggleExpand, then runs the paused main looper with idle before asserting.
 * The assertions check the BottomSheetBehavior's state, peek height and hideable flag, and the
 * expanded flags that the callback recorded.
 */
package com.brabevel.core.util

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.brabevel.core.map.models.BottomSheet
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BottomSheetViewTest {

    /** A caller's sheet: a view in a CoordinatorLayout, with a peek view of 120 px inside. */
    class Sheet(activity: AppCompatActivity) : BottomSheetView {
        /**
         * The tests read this only after initBottomSheet and an idle; reading a lateinit property
         * before it is assigned throws UninitializedPropertyAccessException.
         */
        override lateinit var bottomSheet: BottomSheet
        /**
         * Each reported flag is kept in order, so a repeated report would show up as a duplicate
         * entry in the lists compared below.
         */
        val states = mutableListOf<Boolean>()
        val coordinator = CoordinatorLayout(activity)
        val view = FrameLayout(activity)
        val peek = View(activity).apply { minimumHeight = 120 }

        init {
            view.addView(peek, FrameLayout.LayoutParams(-1, 120))
            // -1 is MATCH_PARENT, so the sheet is 600 px high. The CoordinatorLayout parent gives
            // it CoordinatorLayout.LayoutParams, where a behavior is kept.
            coordinator.addView(view, CoordinatorLayout.LayoutParams(-1, 600))
        }

        override fun onBottomSheetStateChanged(expanded: Boolean) {
            states += expanded
        }
    }

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val sheet = Sheet(activity)

    /**
     * idleFor moves the looper's clock on by millis and runs every task due by then; the default
     * of 0 runs only the tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun becomesABottomSheetOnceLaidOut() {
        sheet.initBottomSheet(sheet.view, peekHeight = 80)
        // The view is not attached yet, so no behavior is expected on its layout params.
        assertEquals(null, (sheet.view.layoutParams as CoordinatorLayout.LayoutParams).behavior)
        activity.setContentView(sheet.coordinator)
        // Attaching the view and idling lets layout run, and only then is the peek height of 80
        // expected.
        idle()
        assertEquals(80, sheet.bottomSheet.behavior.peekHeight)
        assertTrue(sheet.isExpandedOrPeeking())
    }

    @Test
    fun expandsAndCollapsesReportingRealChangesOnly() {
        activity.setContentView(sheet.coordinator)
        idle()
        sheet.initBottomSheet(sheet.view, hideable = false)
        // Before the looper runs, the sheet is not yet expected to count as expanded or peeking.
        assertFalse(sheet.isExpandedOrPeeking())
        idle()
        sheet.toggleExpand()
        idle(1000)
        assertEquals(listOf(true), sheet.states)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.bottomSheet.behavior.state)
        assertTrue(sheet.isExpanded())
        sheet.bottomSheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        idle(1000)
        sheet.toggleExpand()
        idle(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.bottomSheet.behavior.state)
        assertEquals(listOf(true, false), sheet.states)
    }

    @Test
    fun expandingToAPeekViewAnimatesThePeekHeightToItsHeight() {
        activity.setContentView(sheet.coordinator)
        idle()
        sheet.initBottomSheet(sheet.view, peekConstraintView = sheet.peek)
        idle()
        sheet.expand()
        idle(1000)
        // With a peek view, expanding is expected to take the peek height to that view's 120 px.
        assertEquals(120, sheet.bottomSheet.behavior.peekHeight)
        assertTrue(sheet.isExpandedOrPeeking())
        assertFalse(sheet.bottomSheet.behavior.isHideable)

        sheet.collapse()
        idle(1000)
        // Collapsing is expected to bring the peek height back to 0 and make the sheet hideable
        // again.
        assertEquals(0, sheet.bottomSheet.behavior.peekHeight)
        assertTrue(sheet.bottomSheet.behavior.isHideable)
    }
}
