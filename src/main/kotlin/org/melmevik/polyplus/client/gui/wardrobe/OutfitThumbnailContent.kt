/*
 * Wraps an outfit as a composable slot that takes a modifier and a flag, and draws OutfitThumbnail
 * for that outfit with the given modifier.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

private class OutfitThumbnailContent(private val outfit: OutfitInfo) : @Composable (Modifier, Boolean) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier, hovered: Boolean) = OutfitThumbnail(outfit, modifier)
}
