package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.cosmetics.SwatchArt

// The chip content drawn for a cosmetic variant's swatch art, either a picture or a set of colour stripes.
@Composable
private fun variantChipContent(uiTheme: OneConfigUITheme, art: SwatchArt): Unit {
    // The clip rounds the corners of whatever art is drawn inside, and the background shows
    // wherever the art leaves the chip uncovered.
    Box(
        modifier = Modifier
            .size(13.dp, 20.dp)
            .clip(OneConfigTheme.shape(4.dp))
            .background(uiTheme.chipBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        when (art) {
            // The picture is stretched to fill the whole chip.
            is SwatchArt.Picture -> Image(
                bitmap = art.bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                // Crisp nearest-neighbour upscaling.
                filterQuality = FilterQuality.None,
            )

            is SwatchArt.Stripes -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Stripes run top to bottom in list order.
                for (color in art.colors) {
                    // Each stripe takes an equal share of the chip height, so four colours give
                    // 5dp stripes in the 20dp chip. An empty list draws no stripes and leaves only
                    // the chip background.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(color)
                    )
                }
            }
        }
    }
}
