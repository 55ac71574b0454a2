// Stand-in: org.melmevik.design's escape hook is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable

@Composable
fun EscapeCloses(onEscape: () -> Unit) = org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses(onEscape)
