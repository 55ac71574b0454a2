package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
private fun CardThumbnail(image: ImageBitmap?) {
    // Both branches share this modifier so the fallback keeps the same 42dp size and 6dp rounded
    // clip as a loaded image.
    val modifier = Modifier
        .size(42.dp)
        .clip(OneConfigTheme.shape(6.dp))
    // A null image falls back to the bundled server.png asset, so the card always shows a
    // thumbnail.
    if (image != null) {
        // Crop fills the square without letterboxing. The description is null because the
        // thumbnail is decorative.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.Medium,
        )
    } else {
        RasterImage(
            location = "assets/polyplus/mainmenu/server.png",
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun DismissButton(onClick: () -> Unit) {
    TextButton(
        text = "Dismiss",
        onClick = onClick,
        style = ControlStyle.Ghost,
        size = ControlSize.Compact,
        icon = {
            RasterImage(
                location = "assets/polyplus/mainmenu/close.png",
                modifier = Modifier.size(12.dp),
            )
        },
        typography = OneConfigTheme.current.typography.caption,
    )
}

@Composable
private fun CallToActionButton(label: String, onClick: () -> Unit) {
    // The button stretches to its parent's width at a fixed 34dp height.
    TextButton(
        text = label,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        style = ControlStyle.Primary,
        fillWidth = true,
    )
}
