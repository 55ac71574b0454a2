// Stand-in: org.melmevik.design's status dot is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun StatusDot(tone: BadgeTone, modifier: Modifier = Modifier, size: Dp = 8.dp) =
    org.melmevik.oneconfig.api.ui.v1.components.StatusDot(tone, modifier, size)
