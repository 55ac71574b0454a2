package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

private val PackIconSize = 36.dp

@Composable
private fun PackIcon(item: PackItem, session: PackSession) {
    // Starts from the cached icon so it shows without waiting; keying on item.id and
    // session.revision restarts the IO load when the item changes or the session revision changes.
    val icon by produceState(session.cachedIcon(item), item.id, session.revision) {
        value = withContext(Dispatchers.IO) { loadPackIcon(session, item) }
    }
    IconFrame(icon, "assets/polyplus/mainmenu/package-01.svg", false)
}

@Composable
private fun FolderIcon(folder: PackFolder, session: PackSession) {
    // Same pattern as PackIcon, keyed by folder path instead of item id.
    val icon by produceState(session.cachedFolderIcon(folder.path), folder.path, session.revision) {
        value = withContext(Dispatchers.IO) { loadFolderIcon(session, folder) }
    }
    IconFrame(icon, "folder", true)
}

/** Shows the bitmap if present, otherwise the fallback as a kit icon or a themed icon path. */
@Composable
private fun IconFrame(bitmap: ImageBitmap?, fallback: String, kitIcon: Boolean) {
    val theme = OneConfigTheme.current
    Box(
        Modifier.size(PackIconSize).clip(OneConfigTheme.shape(8.dp)).background(theme.componentBackground),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Crop fills the square, trimming the longer side. FilterQuality.None samples
            // nearest-neighbour, so upscaled pixels stay hard-edged instead of blurred.
            bitmap != null -> Image(
                bitmap, null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, filterQuality = FilterQuality.None,
            )
            kitIcon -> Icon(fallback, null, Modifier.size(18.dp), theme.mutedText)
            else -> ThemedIcon(fallback, theme.mutedText, 18.dp)
        }
    }
}
