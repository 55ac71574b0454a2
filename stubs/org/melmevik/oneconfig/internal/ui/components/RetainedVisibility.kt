// Stand-in for OneConfig's retained visibility (the maker's library, not served): its content fades
// in with the enter animation while visible and fades out with the exit one, staying composed
// until the fade-out has ended; it grows from its hidden scale (initialScale) as it fades in.
package org.melmevik.oneconfig.internal.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun RetainedVisibility(
    visible: Boolean,
    enter: AnimationSpec<Float>,
    exit: AnimationSpec<Float>,
    modifier: Modifier = Modifier,
    initialScale: Float = 1f,
    hiddenScale: Float = initialScale,
    content: @Composable () -> Unit,
) {
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(visible) { alpha.animateTo(if (visible) 1f else 0f, if (visible) enter else exit) }
    if (!visible && alpha.value == 0f) return
    Box(
        modifier.graphicsLayer {
            this.alpha = alpha.value
            val scale = hiddenScale + (1f - hiddenScale) * alpha.value
            scaleX = scale
            scaleY = scale
        },
    ) { content() }
}
