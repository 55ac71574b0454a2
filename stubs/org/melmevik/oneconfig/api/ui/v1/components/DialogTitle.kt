// Stand-in for OneConfig's dialog title (the maker's library, not served).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun DialogTitle(text: String) = Text(text, style = OneConfigTheme.current.typography.title)
