// Stand-in: org.melmevik.design's badge is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    tone: BadgeTone = BadgeTone.Neutral,
    style: BadgeStyle = BadgeStyle.Soft,
    compact: Boolean = false,
    highlight: Boolean = false,
    colors: BadgeColors? = null,
    textStyle: TextStyle? = null,
    contentPadding: PaddingValues? = null,
    icon: String? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.Badge(
    text, modifier, tone, style, compact, highlight = highlight, colors = colors, textStyle = textStyle, contentPadding = contentPadding, icon = icon,
)

/** A badge given its text style as [style] (the cape providers' status). */
@Composable
fun Badge(text: String, modifier: Modifier, tone: BadgeTone, style: TextStyle, contentPadding: PaddingValues? = null) =
    Badge(text, modifier, tone, textStyle = style, contentPadding = contentPadding)
