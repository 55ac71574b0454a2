// Stand-in for org.melmevik.design's page dots (the maker's library, not served): one dot a page,
// the current one in the accent colour; with hideSingle nothing shows for a single page; on a
// glass theme the dots sit on a glass pill; on the HUD (over the game) the other pages' dots are white.
package org.melmevik.design.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun PageDots(count: Int, current: Int, modifier: Modifier = Modifier, hideSingle: Boolean = false, hud: Boolean = false, glass: Boolean = false) {
    if (hideSingle && count <= 1) return
    val theme = OneConfigTheme.current
    Row(
        (if (glass) modifier.liquidGlass(CircleShape) else modifier).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        repeat(count) { Box(Modifier.size(6.dp).background(if (it == current) theme.primary else if (hud) Color.White.copy(alpha = 0.6f) else theme.mutedText, CircleShape)) }
    }
}
