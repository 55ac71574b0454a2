// Stand-in for OneConfig's title announcing switch (the maker's library, not served): whether
// panel titles are also announced to a screen reader where they are shown.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAnnounceTitles = staticCompositionLocalOf { false }
