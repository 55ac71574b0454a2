package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem

// Draws one bundle entry with its art, name and collection.
@Composable
private fun BundleRow(item: CosmeticUiItem, modifier: Modifier) {
    val theme = OneConfigTheme.current
    Row(
        modifier = modifier.themedSurface(
            kind = SurfaceKind.Card,
            shape = OneConfigTheme.shape(12.dp),
            shadow = false,
        ).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fills the row's height and forces a 1:1 ratio, so the art is a square whose side follows
        // the row height rather than the art's own size.
        Box(
            modifier = Modifier.fillMaxHeight().aspectRatio(1f).themedSurface(
                kind = SurfaceKind.Field,
                shape = OneConfigTheme.shape(5.dp),
                shadow = false,
            ),
        ) {
            // Bundle rows have no variant picker, so the first variant is shown; an item with no
            // variants passes null.
            CosmeticArt(
                item = item,
                selectedVariantId = item.variants.firstOrNull()?.id,
                modifier = Modifier.fillMaxSize().padding(6.dp),
            )
        }

        // Weight gives the text only the width left after the square art, so long text cannot push
        // the art out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One unwrapped line with an ellipsis keeps every row the same height however long the
            // name is.
            Text(
                item.name,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                item.collection,
                color = theme.textColorSecondary,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
