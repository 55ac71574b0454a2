// Stand-in: org.melmevik.design's section header is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) =
    org.melmevik.oneconfig.api.ui.v1.components.SectionHeader(text, modifier)

@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier, contentPadding: PaddingValues) =
    org.melmevik.oneconfig.api.ui.v1.components.SectionHeader(text, modifier, contentPadding)
