package org.melmevik.polyplus.client.host

import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.world.level.GameType
import net.minecraft.world.level.storage.LevelSummary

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
