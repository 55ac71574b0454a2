// Stand-in: org.melmevik.design's hover state is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.HoverState

@Composable
fun rememberHoverState(): HoverState = org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState()
