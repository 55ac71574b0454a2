// Stand-in: org.melmevik.design's progress bar is OneConfig's under another name (the done part,
// fraction or progress, from 0 to 1; color fills it, the accent when unspecified).
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified

@Composable
fun ProgressBar(
    fraction: Float = 0f,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    progress: Float = fraction,
) = org.melmevik.oneconfig.api.ui.v1.components.ProgressBar(progress, modifier, progressColor = color.takeIf { it.isSpecified })
