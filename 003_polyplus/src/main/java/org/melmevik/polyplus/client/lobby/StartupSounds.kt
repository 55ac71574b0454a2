package org.melmevik.polyplus.client.lobby

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import net.minecraft.class_156
import net.minecraft.class_310
import net.minecraft.class_3694
import org.melmevik.polyplus.mixin.client.access.SimplePreparableReloadListenerInvoker

/**
 * Holds back sound reloads while the startup overlay is enabled, and runs a pending one once the
 * game has loaded.
 */
object StartupSounds {
    /** A sound reload was asked for before the game had loaded. */
    @Volatile
    private var waiting = false

    /** The game has loaded, so sound reloads run right away. */
    @Volatile
    private var loaded = false

    /** Creates the OneConfig sound pack folder. */
    fun prepare() {
        // With the overlay off, sounds reload normally through reload, so the folder is not needed
        // and is never created.
        if (!StartupOverlay.enabled()) return
        runCatching {
            Files.createDirectories(Paths.get("oneconfig", "sounds", "assets", "oneconfig", "sounds"))
        }.onFailure { LOBBY_LOGGER.warn("Could not prepare the OneConfig sound pack folder", it) }
    }

    /** Marks the game as loaded and runs a sound reload that was asked for earlier. */
    fun gameLoaded() {
        // Set before checking waiting, so a reload asked for from now on runs at once instead of
        // being held.
        loaded = true
        if (waiting) {
            waiting = false
            reloadSounds(class_310.method_1551())
        }
    }

    /**
     * Wraps the game's sound reload: with the overlay on, the caller gets an already completed
     * future and never waits on sounds.
     */
    @JvmStatic
    fun reload(
        mc: class_310,
        original: Operation<CompletableFuture<Void>>,
    ): CompletableFuture<Void> {
        if (!StartupOverlay.enabled()) {
            return original.call(mc)
        }
        if (loaded) {
            reloadSounds(mc)
        } else {
            waiting = true
        }
        return CompletableFuture.completedFuture<Void>(null)
    }

    private fun reloadSounds(mc: class_310) {
        val listener = mc.method_1483() as SimplePreparableReloadListenerInvoker
        val manager = mc.method_1478()
        // Preparation runs on a background executor and apply runs on the game's main executor.
        CompletableFuture.supplyAsync({
            listener.`polyplus$prepare`(manager, class_3694.field_16280)
        }, class_156.method_27958())
            .thenAcceptAsync(
                { listener.`polyplus$apply`(
                    it,
                    manager,
                    class_3694.field_16280,
                ) },
                LobbyCompat.mainExecutor(mc),
            )
            .exceptionally {
                // The future is not handed back to anyone, so failures are only logged here.
                LOBBY_LOGGER.warn("Could not reload sounds after downloading them", it)
                null
            }
    }
}
