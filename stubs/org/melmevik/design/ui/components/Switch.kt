// Stand-in: org.melmevik.design's switch is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    org.melmevik.oneconfig.api.ui.v1.components.Switch(checked, onCheckedChange, modifier, enabled)
