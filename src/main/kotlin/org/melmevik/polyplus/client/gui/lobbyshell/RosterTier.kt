package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * How wide each cell of a party roster is drawn, widest first: [Full] (face, name and detail),
 * [Compact] (narrower, smaller text) and [Heads] (the face alone, the fallback). The roster takes
 * the first tier whose [span] fits.
 */
enum class RosterTier(val width: Dp, val gap: Dp) {
    Full(168.dp, 8.dp),
    Compact(112.dp, 6.dp),
    Heads(36.dp, 4.dp),
    ;

    /** The width [count] cells take side by side, gaps included. */
    fun span(count: Int): Dp = if (count <= 0) 0.dp else width * count + gap * (count - 1)

    companion object {
        /** Height of every roster cell. */
        val SIZE: Dp = 36.dp
        val NAME_SIZE: TextUnit = 14.sp
        val NAME_MIN: TextUnit = 11.sp
        val DETAIL_SIZE: TextUnit = 12.sp
        val DETAIL_MIN: TextUnit = 10.sp
    }
}
