// Stand-in for OneConfig's popup height limit (the maker's library, not served): the window's
// height less edge at the top and the bottom, so a popup never runs off the window.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun popupMaxHeight(edge: Dp = 8.dp): Dp {
    val height = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
    return (height - edge * 2).coerceAtLeast(0.dp)
}

/** The same height with its edge given as a number of dp (the scene check's popup). */
@Composable
fun popupMaxHeight(edge: Float): Dp = popupMaxHeight(edge.dp)
