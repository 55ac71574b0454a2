// Stand-in for OneConfig's surface levels (the maker's library, not served): the background a
// control sits on, from the page's own to a raised panel's.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

enum class Surface {
    Primary,
    Secondary;

    val color: Color
        @Composable @ReadOnlyComposable get() = if (this == Primary) OneConfigTheme.current.surface else OneConfigTheme.current.control
}
