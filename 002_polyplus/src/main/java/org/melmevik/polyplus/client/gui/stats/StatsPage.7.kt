package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.language.I18n
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.rememberFavicon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.stats.RankedPlace

@Composable
private fun WorldRows(lobby: LobbyShell, worlds: List<RankedPlace>) {
    val saved = lobby.worlds.saved
    // Throws on an empty list, so callers must pass at least one world. The first entry's time is
    // taken as the peak that the other rows are measured against.
    val peak = worlds.first().millis

    ScrollFade(modifier = Modifier.fillMaxSize(), padding = 4.dp) {
        worldRowsContent(worlds, saved, peak, this)
    }
}

@Composable
private fun ServerRows(lobby: LobbyShell, servers: List<RankedPlace>) {
    val entries = lobby.servers.saved
    val revision = lobby.servers.revision
    val hiding = Minecraft.getInstance().options.hideServerAddress
    // Remembered so the translation lookup runs once, not on every recomposition.
    val defaultName = remember { Platform.i18n().getUnformattedText(I18n.get("selectServer.defaultName")) }
    // Same precondition as the world list: it must be non-empty, and its first entry sets the
    // peak.
    val peak = servers.first().millis

    ScrollFade(modifier = Modifier.fillMaxSize(), padding = 4.dp) {
        serverRowsContent(servers, entries, defaultName, hiding, peak, revision, this)
    }
}

@Composable
private fun WorldIcon(bytes: ByteArray, size: Dp) {
    val image = rememberFavicon(bytes)
    val shape = OneConfigTheme.shape(8.dp)
    // Clipping comes before the background so the fill takes the rounded shape. Both branches
    // share this frame so the placeholder matches the favicon's size.
    val border = Modifier
        .size(size)
        .clip(shape)
        .background(OneConfigTheme.current.componentBackground)
        .border(1.dp, socialBorderColor, shape)

    if (image != null) {
        // No filtering keeps small favicons crisp when they are scaled up. Crop fills the square
        // frame.
        Image(image, null, modifier = border, contentScale = ContentScale.Crop, filterQuality = FilterQuality.None)
        return
    }
    // No favicon: show a placeholder block icon at half the icon size
    Box(modifier = border, contentAlignment = Alignment.Center) {
        ThemedIcon("assets/polyplus/mainmenu/minecraft-block.svg", OneConfigTheme.current.mutedText, size / 2)
    }
}
