// Stand-in for OneConfig's divider (the maker's library, not served): a one-pixel line in the
// border colour, across (or, vertical, down) its space.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Divider(modifier: Modifier = Modifier, vertical: Boolean = false, thickness: Dp = 1.dp) {
    val line = if (vertical) modifier.fillMaxHeight().width(thickness) else modifier.fillMaxWidth().height(thickness)
    Box(line.background(OneConfigTheme.current.borderColor))
}
