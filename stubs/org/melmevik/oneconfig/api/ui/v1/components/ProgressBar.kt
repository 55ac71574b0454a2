// Stand-in for OneConfig's progress bar (the maker's library, not served): a rounded track, the
// done part (progress, 0 to 1) filled in the accent colour, the rest in the inactive colour.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier, inactiveColor: Color? = null, height: Dp = 4.dp) {
    val theme = OneConfigTheme.current
    Box(modifier.height(height).clip(CircleShape).background(inactiveColor?.copy(alpha = 0.3f) ?: theme.control)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(theme.primary))
    }
}
