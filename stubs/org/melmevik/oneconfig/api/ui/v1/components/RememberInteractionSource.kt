// Stand-in for OneConfig's interaction source helper (the maker's library, not served): one
// interaction source kept across recompositions.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberInteractionSource(): MutableInteractionSource = remember { MutableInteractionSource() }
