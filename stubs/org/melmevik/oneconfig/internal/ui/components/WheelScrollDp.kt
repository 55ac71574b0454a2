// Stand-in for OneConfig's wheel-scroll reading (the maker's library, not served): the scroll of one
// pointer event in dp, summed over its changes, a wheel notch (a scroll delta of 1) counting as
// WHEEL_NOTCH_DP.
package org.melmevik.oneconfig.internal.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent

private const val WHEEL_NOTCH_DP = 40f

fun wheelScrollDp(event: PointerEvent): Offset =
    event.changes.fold(Offset.Zero) { total, change -> total + change.scrollDelta } * WHEEL_NOTCH_DP
