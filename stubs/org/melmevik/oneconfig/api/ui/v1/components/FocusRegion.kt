// Stand-in for OneConfig's focus regions (the maker's library, not served): a container keyboard
// focus moves through as one group (a numbered region), and a screen's focus root.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.focusGroup
import androidx.compose.ui.Modifier

/** Marks a focus region; [index] numbers it among the screen's regions. */
fun Modifier.focusRegion(index: Int): Modifier = focusGroup()

/** Marks the screen's focus root, the group the others sit in. */
fun Modifier.focusRoot(): Modifier = focusGroup()
