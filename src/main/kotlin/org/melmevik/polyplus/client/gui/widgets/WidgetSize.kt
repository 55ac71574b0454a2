/*
 * Fixed heights for the three widget sizes, in dp.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.ui.unit.Dp

enum class WidgetSize(val height: Dp) {
    ROW(Dp(52f)),
    BLOCK(Dp(96f)),
    CARD(Dp(124f)),
}
