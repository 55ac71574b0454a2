// Stand-in for OneConfig's toast defaults (the maker's library, not served): how far toasts keep
// from the window's edge.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.dp

object ToastDefaults {
    val margin = 12.dp
}
