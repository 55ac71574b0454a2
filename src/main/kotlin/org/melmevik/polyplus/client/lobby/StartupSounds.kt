/*
 * Defers Minecraft's sound reload while the startup overlay is enabled. reload stands in for the
 * wrapped reload call: with the overlay off it passes straight through; otherwise it reloads at
 * once if gameLoaded has already run, or sets waiting so gameLoaded performs it later. Each reload
 * prepares on the IO pool and applies on the main executor.
 */
package org.melmevik.polyplus.client.lobby

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.util.Util
import net.minecraft.util.profiling.InactiveProfiler
import org.melmevik.polyplus.mixin.client.access.SimplePreparableReloadListenerInvoker

object StartupSounds {
    @Volatile private var waiting = false
    @Volatile private var loaded = false

    fun prepare() {
        if (!StartupOverlay.enabled()) return
        // A failure here is only logged; startup carries on.
        runCatching { Files.createDirectories(Paths.get("oneconfig", "sounds", "assets", "oneconfig", "sounds")) }
            .onFailure { LOBBY_LOGGER.warn("Could not prepare the OneConfig sound pack folder", it) }
    }

    fun gameLoaded() {
        loaded = true
        if (waiting) {
            // Cleared before reloading, so a repeated gameLoaded call does not reload again.
            waiting = false
            reloadSounds(Minecraft.getInstance())
        }
    }

    /** With the startup overlay on, the sound reload is deferred until the game has loaded. */
    @JvmStatic
    fun reload(mc: Minecraft, original: Operation<CompletableFuture<Void>>): CompletableFuture<Void> {
        if (!StartupOverlay.enabled()) return original.call(mc)
        if (loaded) reloadSounds(mc) else waiting = true
        // Callers get an already completed future and never wait on the deferred reload.
        return CompletableFuture.completedFuture(null)
    }

    /** Reload sounds through the sound manager's own prepare and apply steps. */
    private fun reloadSounds(mc: Minecraft) {
        val soundManager = mc.soundManager
        val listener = soundManager as SimplePreparableReloadListenerInvoker
        val manager = mc.resourceManager
        CompletableFuture.supplyAsync(
            { listener.`polyplus$prepare`(manager, InactiveProfiler.INSTANCE) },
            Util.ioPool(),
        ).thenAcceptAsync(
            { listener.`polyplus$apply`(it, manager, InactiveProfiler.INSTANCE) },
            LobbyCompat.mainExecutor(mc),
        ).exceptionally {
            LOBBY_LOGGER.warn("Could not reload sounds after downloading them", it)
            null
        }
    }
}
