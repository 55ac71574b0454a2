// Stand-in for OneConfig's status dot (the maker's library, not served): a small filled circle in
// its tone's colour.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun StatusDot(tone: BadgeTone, modifier: Modifier = Modifier, size: Dp = 8.dp) {
    val theme = OneConfigTheme.current
    val color = tone.color ?: if (tone == BadgeTone.Accent) theme.primary else theme.mutedText
    Box(modifier.size(size).background(color, CircleShape))
}
