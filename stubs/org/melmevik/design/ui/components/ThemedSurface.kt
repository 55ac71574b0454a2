// Stand-in: org.melmevik.design's themed surface is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface as oneConfigThemedSurface

fun Modifier.themedSurface(kind: SurfaceKind, shape: Shape, shadow: Boolean = true, interactive: Boolean = true): Modifier =
    oneConfigThemedSurface(kind, shape, shadow, interactive)
