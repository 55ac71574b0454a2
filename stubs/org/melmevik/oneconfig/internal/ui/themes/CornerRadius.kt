// Stand-in for OneConfig's shape helper (the maker's library, internals, not served): the corner
// radius of a rounded shape (its top-start corner), or null for a shape that has no corners to
// read.
package org.melmevik.oneconfig.internal.ui.themes

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun cornerRadiusOrNull(shape: Shape): Dp? =
    (shape as? CornerBasedShape)?.topStart?.toPx(Size(1000f, 1000f), Density(1f))?.dp
