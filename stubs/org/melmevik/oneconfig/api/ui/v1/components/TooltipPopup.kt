// Stand-in for OneConfig's tooltip popup (the maker's library, not served): while composed, its
// text in a small popup above or below the enclosing layout.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun TooltipPopup(text: String, placement: TooltipPlacement = TooltipPlacement.AboveCenter) {
    val theme = OneConfigTheme.current
    val density = LocalDensity.current
    Popup(popupPositionProvider = remember(placement, density) {
        AnchoredPosition(placement.above, placement.alignment, with(density) { 4.dp.roundToPx() }, 0)
    }) {
        Text(text, Modifier.background(theme.surface, RoundedCornerShape(4.dp)).padding(6.dp, 3.dp), style = theme.typography.small)
    }
}
