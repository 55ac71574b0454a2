// Stand-in: org.melmevik.design's retained visibility is OneConfig's under another name.
package org.melmevik.design.ui.internal.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun RetainedVisibility(
    visible: Boolean,
    enter: AnimationSpec<Float>,
    exit: AnimationSpec<Float>,
    modifier: Modifier = Modifier,
    hiddenScale: Float = 1f,
    content: @Composable () -> Unit,
) = org.melmevik.oneconfig.internal.ui.components.RetainedVisibility(visible, enter, exit, modifier, hiddenScale = hiddenScale, content = content)
