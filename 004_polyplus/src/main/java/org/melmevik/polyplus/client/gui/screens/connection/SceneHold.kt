package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.minecraft.class_332

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.lobby.LobbyGlass
import org.melmevik.polyplus.client.lobby.LobbyScene

/**
 * Keeps the lobby scene behind an open screen. Attach it to the open shell, mirror its
 * frost each frame, settle a waiting navigation off the client tick, veil the wash,
 * and let go on close.
 */
internal class SceneHold(private val owner: Any) {
    /** The page frost at the time the hold was made, clamped to 0..1. */
    val start: Float = LobbyGlass.pageFrost.coerceIn(0f, 1f)

    // whether the lobby is held right now, observable so a composable re-places when it flips.
    var kept by mutableStateOf(false)
        private set

    // frost mirrored to the page while the lobby is held.
    @Volatile var frost = 0f

    private var pending: (() -> Unit)? = null
    private var frosting = false

    /** True while a navigation waits on the wash, so a caller can show it disabled. */
    val leaving: Boolean get() = pending != null

    /** Attach to an open panel; the lobby is only kept on the lobby shell. */
    fun attach(shell: ScreenShell) {
        // Short-circuit means keep is only asked for on the lobby shell.
        kept = shell == ScreenShell.Lobby && LobbyScene.keep(owner)
        if (kept) frosting = true
    }

    /** Call on the client tick: drop the hold once the lobby is no longer held. */
    fun tick() {
        if (kept && !LobbyScene.held()) kept = false
    }

    /** Mirror this hold's frost to the page frost while the lobby is held. */
    fun frame() {
        if (kept && LobbyScene.held()) LobbyGlass.pageFrost = frost
    }

    /** Run `action` now, or once the wash is opaque when the lobby is kept. */
    fun leave(action: () -> Unit) {
        // a navigation is already waiting.
        if (pending != null) return
        // When the wash cannot start, the action runs at once.
        if (kept && LobbyScene.whiteOut()) pending = action else action()
    }

    /** Call on the client tick: run a waiting navigation once the wash is opaque or the lobby is released. */
    fun settle() {
        val action = pending ?: return
        // A release also runs the action, so a navigation is never stranded when the lobby goes
        // before the wash is opaque.
        if (LobbyScene.whitedOut() || !LobbyScene.held()) {
            // Cleared before running, so the action can call leave again without being dropped.
            pending = null
            action()
        }
    }

    /** Paint the white wash over the open panel. */
    fun veil(graphics: class_332, width: Int, height: Int) {
        if (!kept) return
        val veil = LobbyScene.veil()
        if (veil <= 0f) return
        graphics.method_51452()
        // Veil becomes the alpha byte over white: 0.5 gives 127, so the fill is 0x7FFFFFFF.
        graphics.method_25294(0, 0, width, height, (veil.coerceIn(0f, 1f) * 255).toInt() shl 24 or 0xFFFFFF)
    }

    /** Let the hand-off go the moment the panel closes. */
    fun detach() {
        LobbyScene.letGo(owner)
        // clear only the frost this hold set.
        if (frosting) LobbyGlass.pageFrost = 0f
        // Resetting the flag makes a second detach leave the page frost alone.
        frosting = false
    }
}
