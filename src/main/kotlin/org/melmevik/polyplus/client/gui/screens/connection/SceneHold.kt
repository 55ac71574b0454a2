package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.lobby.LobbyGlass
import org.melmevik.polyplus.client.lobby.LobbyScene

// What a status screen keeps of the lobby world while it's up: the claim on the
// live scene, the glass that fades in over it, and the whiteout that covers it.
class SceneHold(private val owner: Any) {
    // Blur already set when the hold was made.
    val start = LobbyGlass.pageFrost.coerceIn(0f, 1f)
    // Whether this hold has a claim on the lobby scene.
    var kept by mutableStateOf(false)
        private set
    // Blur strength pushed to the lobby glass each frame while the scene is held.
    @Volatile var frost = 0f
    private var frosting = false
    private var pending: (() -> Unit)? = null

    val leaving get() = pending != null

    fun attach(shell: ScreenShell) {
        // A claim is only tried on the lobby shell, and LobbyScene.keep can still refuse it.
        kept = shell == ScreenShell.Lobby && LobbyScene.keep(owner)
        // This flag stays set after the claim lapses, so detach still clears the blur this hold
        // pushed.
        frosting = frosting || kept
    }

    // The claim ends once the lobby is no longer held.
    fun tick() {
        // Once the claim drops, frame and veil stop touching the lobby.
        if (kept && !LobbyScene.held()) kept = false
    }

    fun frame() {
        if (kept && LobbyScene.held()) LobbyGlass.pageFrost = frost
    }

    // Route a leaving action to be settled behind the cover instead of run now.
    fun leave(action: () -> Unit) {
        // Only the first leaving action is kept. Later ones are dropped while it waits.
        if (pending != null) return
        // Without a whiteout to wait for, the action runs now.
        if (kept && LobbyScene.whiteOut()) pending = action else action()
    }

    // Run the held action once the whiteout is complete or the scene is no longer held.
    fun settle() {
        val action = pending ?: return
        // The action also runs if the scene was let go, so it can't wait forever.
        if (LobbyScene.whitedOut() || !LobbyScene.held()) {
            pending = null
            action()
        }
    }

    // White cover across the live world, faded by the lobby's veil alpha.
    fun veil(graphics: GuiGraphicsExtractor, width: Int, height: Int) {
        if (!kept) return
        val alpha = LobbyScene.veil()
        if (alpha <= 0f) return
        graphics.nextStratum()
        // Alpha 0.5 gives 127 shl 24 or 0xFFFFFF = 0x7FFFFFFF, a half-transparent white.
        graphics.fill(0, 0, width, height, (alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24 or 0xFFFFFF)
    }

    fun detach() {
        LobbyScene.letGo(owner)
        // Only reset the blur this hold raised.
        if (frosting) LobbyGlass.pageFrost = 0f
        frosting = false
    }
}
