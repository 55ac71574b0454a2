package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.minecraft.class_642
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.gui.lruImageCache
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerFlows
import org.melmevik.polyplus.compat.replay.ReplayEntry

/** Type-picked art: server favicon, world icon, replay backdrop, or none. */
internal val playUnitContent: @Composable (shown: Any?) -> Unit = { shown ->
    when (shown) {
        is class_642 -> {
            ServerRevisions.of(shown)
            // The fallback art for a server is keyed on one of its own fields. Worlds below pass
            // an empty string instead.
            val backdrop = rememberBackdrop(shown.method_49306(), fallbackArt(shown.field_3761))
            WashImage(backdrop)
        }
        is LobbyWorld -> {
            val backdrop = rememberBackdrop(shown.icon, fallbackArt(""))
            WashImage(backdrop)
        }
        is ReplayEntry -> {
            // Replays use their own backdrop helper and pass no fallback argument.
            val backdrop = rememberReplayBackdrop(shown)
            WashImage(backdrop)
        }
        else -> WashImage(null)
    }
}

/**
 * Method references bound to the unit-returning callbacks ([addServer], [create], [watch],
 * [stopHosting]).
 */
private fun LobbyShell.addServerAction(): () -> Unit = this::addServer
/**
 * Bound to this SingleplayerFlows instance, not to the LobbyShell.
 */
private fun SingleplayerFlows.createAction(): () -> Unit = this::create
private fun LobbyShell.watchAction(): (ReplayEntry) -> Unit = this::watch
private fun LobbyShell.stopHostingAction(): () -> Unit = this::stopHosting

/** Loads the backdrop for a server panel, keyed on [key]. */
private suspend fun backdropLoader(key: Int, bytes: ByteArray, fallback: String): ImageBitmap? =
    backdropFor(key, bytes, fallback)

/**
 * Resolves a recording's backdrop the same way [backdropLoader] does for a server panel, keyed on
 * the icon's content hash, or on [fallback]'s hash when the recording has no icon.
 */
private suspend fun replayBackdropLoader(entry: ReplayEntry, fallback: String): ImageBitmap? {
    val bytes = entry.icon
    // Icon hashes and fallback hashes share one key space, so icon-less recordings with equal
    // fallbacks resolve to the same key.
    return backdropFor(bytes?.contentHashCode() ?: fallback.hashCode(), bytes, fallback)
}

/** Bundled art for a server, world or recording without an icon of its own. */
private val FALLBACK_ART = listOf(
    "assets/polyplus/lobby/play_art_0.png",
    "assets/polyplus/lobby/play_art_1.png",
    "assets/polyplus/lobby/play_art_2.png",
)

/** How strongly the art shows through under the unit's own surface. */
private const val WASH_ALPHA = 0.45f

/** Decoded backdrops by key (an icon's content hash, or a fallback's name hash). */
private val backdrops = lruImageCache<Int>()

/** The bundled art [key] (a server's address, a recording's name) falls on: the same key always picks the same art. */
internal fun fallbackArt(key: String): String = FALLBACK_ART[Math.floorMod(key.hashCode(), FALLBACK_ART.size)]

/** The unit's backdrop: [image] filling it, washed into the panel's surface toward the bottom; nothing without an image. */
@Composable
internal fun WashImage(image: ImageBitmap?) {
    if (image == null) return
    Box(Modifier.fillMaxSize()) {
        Image(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = WASH_ALPHA)
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, panelSurface))))
    }
}

/** The backdrop made from [bytes] (an icon), or from [fallback] when there is none or it can't be decoded; null until loaded. */
@Composable
internal fun rememberBackdrop(bytes: ByteArray?, fallback: String): ImageBitmap? {
    val image by produceState<ImageBitmap?>(null, bytes, fallback) {
        value = if (bytes != null) backdropLoader(bytes.contentHashCode(), bytes, fallback) else backdropFor(fallback.hashCode(), null, fallback)
    }
    return image
}

/** A recording's backdrop: its icon, else the art its name falls on; null until loaded. */
@Composable
internal fun rememberReplayBackdrop(entry: ReplayEntry): ImageBitmap? {
    val image by produceState<ImageBitmap?>(null, entry) {
        // The entry reads its icon file on first use.
        value = withContext(Dispatchers.IO) { replayBackdropLoader(entry, fallbackArt(entry.name)) }
    }
    return image
}

/** Decodes (once per [key]) the backdrop of [bytes], or of the bundled [fallback] when they are missing or undecodable. */
private suspend fun backdropFor(key: Int, bytes: ByteArray?, fallback: String): ImageBitmap? = withContext(Dispatchers.IO) {
    backdrops[key] ?: (bytes?.let(::decodeBackdrop) ?: fallbackImage(fallback))?.also { backdrops[key] = it }
}

private fun decodeBackdrop(bytes: ByteArray): ImageBitmap? = runCatching { PolyBitmap.decode(bytes)?.asComposeImageBitmap() }.getOrNull()

private fun fallbackImage(path: String): ImageBitmap? =
    LobbyWorld::class.java.classLoader.getResourceAsStream(path)?.use { decodeBackdrop(it.readBytes()) }
