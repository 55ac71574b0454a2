// Stand-in: org.melmevik.design's chip is OneConfig's under another name (its text as label).
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Chip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: ControlSize = ChipDefaults.size,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.Chip(label, selected, onClick, modifier, size, enabled, leading, trailing)

@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) =
    org.melmevik.oneconfig.api.ui.v1.components.Chip(label, selected, onClick)
