// Stand-in: org.melmevik.design's divider is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Divider(modifier: Modifier = Modifier, vertical: Boolean = false) =
    org.melmevik.oneconfig.api.ui.v1.components.Divider(modifier, vertical)
