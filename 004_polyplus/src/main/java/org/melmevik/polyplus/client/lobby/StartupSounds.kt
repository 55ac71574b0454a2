package org.melmevik.polyplus.client.lobby

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.nio.file.Paths
import net.minecraft.client.Minecraft

/**
 * Startup sound handling: prepares the OneConfig sound pack folder and reloads sounds while the
 * branded startup is enabled.
 */
object StartupSounds {
    @Volatile private var waiting = false
    @Volatile private var loaded = false

    fun prepare() {
        if (!StartupOverlay.enabled()) return
        // A folder that cannot be created is logged and startup continues.
        runCatching {
            Files.createDirectories(Paths.get("oneconfig", "sounds", "assets", "oneconfig", "sounds"))
        }.onFailure { LOBBY_LOGGER.warn("Could not prepare the OneConfig sound pack folder", it) }
    }

    /** Called when the real game load completes; runs a waiting sound reload, if any. */
    fun gameLoaded() {
        loaded = true
        // A waiting reload runs once and is then cleared.
        if (waiting) {
            waiting = false
            reloadSounds(Minecraft.m_20213497())
        }
    }

    @JvmStatic
    fun reload(mc: Minecraft, original: Operation<Void>) {
        // While the branded startup is enabled, the sound reload replaces the wrapped call, so the
        // original operation does not run.
        if (StartupOverlay.enabled()) {
            if (loaded) reloadSounds(mc) else waiting = true
        } else {
            original.call(mc)
        }
    }

    private fun reloadSounds(mc: Minecraft) {
        // A failed sound reload is logged rather than thrown.
        runCatching {
            mc.m_08508000().m_94505059(mc.m_11332062())
        }.onFailure { LOBBY_LOGGER.warn("Could not reload sounds after downloading them", it) }
    }
}
