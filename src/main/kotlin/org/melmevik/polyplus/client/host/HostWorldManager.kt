package org.melmevik.polyplus.client.host

import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.world.level.GameType
import net.minecraft.world.level.storage.LevelSummary
import org.melmevik.polyplus.client.gui.screens.worldoptions.MultiplayerPlatform
import org.melmevik.polyplus.client.network.p2p.EosStatus
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * The saved worlds a player can open or host, and how a world is opened: through [worldOpener],
 * which a screen that must leave first (the lobby) replaces while it is shown.
 */
object HostWorldManager {
    /** Whether a saved world opens in this version: as is, after a warning (newer or experimental), or not at all. */
    enum class Compat { COMPATIBLE, WARN, INCOMPATIBLE }

    /** One saved world, as the world lists show it. */
    class HostWorldEntry(
        val id: String,
        val name: String,
        val lastPlayed: Long,
        val gameMode: GameType,
        val iconBytes: ByteArray?,
        val compat: Compat,
        val requiresConversion: Boolean,
    )

    /** Runs a world-opening action; the default runs it at once. */
    @Volatile
    var worldOpener: (() -> Unit) -> Unit = { it() }

    @JvmName("replaceWorldOpener")
    fun setWorldOpener(opener: (() -> Unit) -> Unit) {
        worldOpener = opener
    }

    /** The saved worlds, most recently played first. */
    fun loadWorlds(): List<HostWorldEntry> {
        val source = Minecraft.getInstance().levelSource
        return source.loadLevelSummaries(source.findLevelCandidates()).join()
            .sortedByDescending { it.lastPlayed }
            .map(::entry)
    }

    /** Opens the saved world [id] through [worldOpener]. */
    fun openWorld(id: String) {
        worldOpener { Minecraft.getInstance().createWorldOpenFlows().openWorld(id) {} }
    }

    /** Opens the running singleplayer world to LAN; false when none runs or it is already open. */
    fun hostCurrentWorldLan(gameType: GameType?, commands: Boolean, port: Int): Boolean =
        Minecraft.getInstance().singleplayerServer?.publishServer(gameType, commands, port) ?: false

    /**
     * Hosts the running world for friends over peer-to-peer and hands the session id to
     * [onExportState]; fails while the P2P layer isn't signed in.
     */
    fun hostCurrentWorldViaP2P(
        mode: GameType,
        allowCheats: Boolean,
        privateRelay: Boolean,
        autoSharePack: Boolean,
        onExportState: (String) -> Unit,
    ): Result<String> = runCatching {
        val bridge = P2PSessionManager.activeBridge
            ?: error((P2PSessionManager.status.value as? EosStatus.Failed)?.reason ?: "Peer-to-peer hosting isn't ready")
        val server = Minecraft.getInstance().singleplayerServer ?: error("No world is running")
        check(server.isPublished || server.publishServer(mode, allowCheats, MultiplayerPlatform.suggestedPort())) { "Couldn't open the world" }
        P2PSessionManager.setSceneRelay(privateRelay)
        P2PSessionManager.host(bridge, server.worldData.getLevelName()).also(onExportState)
    }

    /**
     * Opens the saved world [entry] through [worldOpener], then hosts it as [hostCurrentWorldViaP2P] does once it is
     * open: the lobby's opener leaves the lobby first, so the world opens some frames later.
     */
    suspend fun hostViaP2P(
        from: Screen,
        entry: HostWorldEntry,
        mode: GameType,
        allowCheats: Boolean,
        privateRelay: Boolean,
        autoSharePack: Boolean,
        onExportState: (String) -> Unit,
    ): Result<String> {
        // Without P2P the world stays closed, and the failure below says why.
        if (P2PSessionManager.activeBridge == null) return hostCurrentWorldViaP2P(mode, allowCheats, privateRelay, autoSharePack, onExportState)
        val hosted = CompletableDeferred<Result<String>>()
        worldOpener {
            Minecraft.getInstance().createWorldOpenFlows().openWorld(entry.id) {}
            hosted.complete(hostCurrentWorldViaP2P(mode, allowCheats, privateRelay, autoSharePack, onExportState))
        }
        return hosted.await()
    }

    private fun entry(summary: LevelSummary) = HostWorldEntry(
        summary.levelId,
        summary.levelName,
        summary.lastPlayed,
        summary.gameMode,
        runCatching { Files.readAllBytes(summary.icon) }.getOrNull(),
        when {
            summary.isDisabled || !summary.isCompatible -> Compat.INCOMPATIBLE
            summary.isDowngrade || summary.isExperimental -> Compat.WARN
            else -> Compat.COMPATIBLE
        },
        summary.requiresManualConversion(),
    )
}
