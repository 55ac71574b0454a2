// Stand-in: org.melmevik.design's dialog title is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable

@Composable
fun DialogTitle(text: String) = org.melmevik.oneconfig.api.ui.v1.components.DialogTitle(text)
