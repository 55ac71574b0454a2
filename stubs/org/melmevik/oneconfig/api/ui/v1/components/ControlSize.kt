// Stand-in for OneConfig's control sizes (the maker's library, not served).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class ControlSize(val height: Dp) { Compact(26.dp), Regular(32.dp), Medium(32.dp), Large(38.dp), ExtraLarge(44.dp) }
