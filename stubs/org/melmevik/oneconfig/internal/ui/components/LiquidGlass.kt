// Stand-in: OneConfig's internal liquid-glass modifier is its public one.
package org.melmevik.oneconfig.internal.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass as publicLiquidGlass

fun Modifier.liquidGlass(shape: Shape, raised: Boolean = true): Modifier = publicLiquidGlass(shape, raised)
