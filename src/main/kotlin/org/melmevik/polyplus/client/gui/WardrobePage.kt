package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.page.PageText
import org.melmevik.polyplus.client.gui.marketplace.MarketplacePage
import org.melmevik.polyplus.client.gui.preview.PreviewSkin

/**
 * The wardrobe as OneConfig's Wardrobe page: the lobby's wardrobe and marketplace pair in one
 * place (the wardrobe's Marketplace button swaps in the marketplace, whose Wardrobe button swaps
 * back), Back on either leaving through [onBack]. The menu wardrobe previews the player's own skin
 * and words its own back button, so [preloadSkin] and [backLabel] change nothing here.
 */
@Composable
fun WardrobePage(preloadSkin: PreviewSkin?, onBack: () -> Unit, backLabel: PageText) {
    var marketplace by remember { mutableStateOf(false) }
    if (marketplace) {
        Box(Modifier.fillMaxSize()) { MarketplacePage(onBack = onBack, onWardrobe = { marketplace = false }) }
    } else {
        org.melmevik.polyplus.client.gui.menuwardrobe.WardrobePage(onBack = onBack, onMarketplace = { marketplace = true })
    }
}
