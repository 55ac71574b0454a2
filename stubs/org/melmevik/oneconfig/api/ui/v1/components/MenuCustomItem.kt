// Stand-in for OneConfig's custom menu row (the maker's library, not served): a row of a menu whose
// content the caller draws.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable

class MenuCustomItem(val content: @Composable () -> Unit) : MenuEntry
