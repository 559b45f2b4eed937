package com.brabevel.core.map.models

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The bottom sheet behind a BottomSheetView: its behavior, the view whose height it peeks to
 * (none: it expands fully) and whether it may hide.
 */
class BottomSheet(
    val behavior: BottomSheetBehavior<View>,
    val view: View?,
    val hideable: Boolean,
) {
    var isExpanded = false
}
