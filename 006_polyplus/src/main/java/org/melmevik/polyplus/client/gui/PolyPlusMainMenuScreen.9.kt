package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// Clickable row with a server icon, a title, a subtitle and a chevron.
@Composable
private fun ServerRow(
    title: String,
    subtitle: String,
    favicon: ImageBitmap?,
    fallbackPng: String,
    onClick: () -> Unit = {},
) {
    val hover = rememberHoverState()
    // The chevron fades between the muted and primary colours using the same hover state that is
    // passed to the row, so it brightens whenever the row is hovered.
    val chevronColor by animateColorAsState(
        if (hover.hovered) socialTextPrimary else menuMutedIcon,
        animationSpec = menuFade(),
    )

    Row(
        modifier = Modifier.fillMaxWidth()
            .height(64.dp)
            .menuListRow(
                OneConfigTheme.current.buttonShape,
                OneConfigTheme.current.modCardBackground,
                "$title, $subtitle",
                hover.interactionSource,
                hover.hovered,
                onClick,
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The favicon and the fallback share one modifier, so both fill the same 42dp rounded
        // square. In the 64dp row that leaves 11dp above and below.
        val iconModifier = Modifier.size(42.dp).clip(OneConfigTheme.shape(6.dp))
        if (favicon != null) {
            Image(
                bitmap = favicon,
                contentDescription = null,
                modifier = iconModifier,
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no favicon, the bundled PNG is shown instead, cropped the same way.
            RasterImage(fallbackPng, iconModifier, ContentScale.Crop)
        }
        // The weighted column takes only the width left after the icon, the chevron and the 14dp
        // gaps. Long text is therefore cut short and never pushes the chevron out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Single line, no soft wrap and an ellipsis keep the row at its fixed height.
            Text(
                text = title,
                style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                text = subtitle,
                color = socialTextSecondary,
                style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        Icon(
            path = "assets/polyplus/mainmenu/chevron-right.svg",
            color = chevronColor,
            modifier = Modifier.size(20.dp),
        )
    }
}
