// Stand-in for OneConfig's badge (the maker's library, not served): a short label in a small
// rounded box coloured by its tone; a pinged badge shows a dot before its text, an
// [icon] its icon.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Badge(text: String, modifier: Modifier, tone: BadgeTone, compact: Boolean, style: BadgeStyle) =
    Badge(text, modifier, tone, style, compact)

/** A badge: [text] in the [tone]'s colours, drawn in [style]. */
@Composable
fun Badge(
    text: String = "",
    modifier: Modifier = Modifier,
    tone: BadgeTone = BadgeTone.Neutral,
    style: BadgeStyle = BadgeStyle.Soft,
    compact: Boolean = false,
    pinged: Boolean = false,
    highlight: Boolean = false,
    colors: BadgeColors? = null,
    textStyle: TextStyle? = null,
    contentPadding: PaddingValues? = null,
    label: String = text,
    colorsOverride: BadgeColors? = colors,
    shape: Shape = RoundedCornerShape(4.dp),
    icon: String? = null,
) {
    val theme = OneConfigTheme.current
    val color = tone.color ?: if (tone == BadgeTone.Accent || highlight) theme.primary else theme.textColorSecondary
    val colors = colorsOverride
    val box = when {
        colors != null -> modifier.background(colors.background, shape).border(1.dp, colors.border, shape)
        style == BadgeStyle.Solid -> modifier.background(color, shape)
        style == BadgeStyle.Hairline -> modifier.border(1.dp, color, shape)
        style == BadgeStyle.Tint -> modifier.background(color.copy(alpha = 0.35f), shape)
        else -> modifier.background(color.copy(alpha = 0.2f), shape)
    }
    Row(
        box.padding(contentPadding ?: PaddingValues(horizontal = if (compact) 4.dp else 6.dp, vertical = if (compact) 1.dp else 2.dp)),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (pinged) Box(Modifier.size(6.dp).background(color, CircleShape))
        if (icon != null) Icon(icon, null, Modifier.size(10.dp), color)
        Text(
            label,
            color = colors?.content?.takeOrElse { color } ?: if (style == BadgeStyle.Solid) Color.White else color,
            style = textStyle ?: if (compact) theme.typography.caption else theme.typography.small,
            maxLines = 1,
        )
    }
}
