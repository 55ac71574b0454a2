// Stand-in: org.melmevik.design's icon is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter

@Composable
fun Icon(
    path: String = "",
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    name: String? = null,
    color: Color? = tint,
    style: ColorFilter? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.Icon(
    name ?: path, contentDescription, modifier, (style as? BlendModeColorFilter)?.color ?: color,
)
