/*
 * Adapts a save-list entry to the summary shape a world-select screen expects, answering most
 * flags with fixed values. all asks the client for its save list and wraps each entry, reading
 * DataVersion from that save's level.dat. Properties that depend on the save fall back to the
 * level id, zero or false when it is null. That is how the corrupted and symlink subclasses show
 * up as disabled entries that can still be deleted.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06007608
import net.minecraft.unmapped.C_08565163
import net.minecraft.unmapped.C_87007645
import org.melmevik.oneconfig.internal.legacy.chat.Component
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 1.8.9 bridge for the world-select screen's summary API.
 */
open class LobbyLevelSummary(private val save: C_87007645?, val levelId: String, val savedDataVersion: Int = 0) :
    Comparable<LobbyLevelSummary>
{
    class CorruptedLevelSummary(levelId: String) : LobbyLevelSummary(null, levelId)
    class SymlinkLevelSummary(levelId: String) : LobbyLevelSummary(null, levelId)

    /**
     * With no save, the folder id doubles as the name, so a corrupted entry shows its id.
     */
    val levelName: String get() = save?.m_59791697() ?: levelId
    val lastPlayed: Long get() = save?.m_72519233() ?: 0L
    /**
     * Resolved as saves/levelId/icon.png under a directory field of the client on every access;
     * whether the file exists is not checked.
     */
    val icon: Path get() = Minecraft.m_20213497().f_25803373.toPath().resolve("saves").resolve(levelId).resolve("icon.png")
    val gameMode: C_06007608.C_36868821 get() = save?.m_12400919() ?: C_06007608.C_36868821.f_41548459
    val isHardcore: Boolean get() = save?.m_72439530() ?: false
    val isLocked: Boolean get() = false
    val isCompatible: Boolean get() = true
    val isDowngrade: Boolean get() = false
    val isExperimental: Boolean get() = false
    val isDisabled: Boolean get() = save == null
    fun hasCommands() = save?.m_70348337() ?: false
    fun requiresManualConversion() = save?.m_88572589() ?: false
    fun shouldBackup() = false
    val info: Component get() = LobbyCommonComponents.EMPTY
    val worldVersionName: Component get() = Component.literal(VERSION_NAME)
    fun primaryActionActive() = save != null
    fun canEdit() = save != null
    fun canRecreate() = save != null
    fun canDelete() = true

    // Most recently played first
    override fun compareTo(other: LobbyLevelSummary) = other.lastPlayed.compareTo(lastPlayed)

    companion object {
        private const val VERSION_NAME = "1.8.9"
        val DATE_FORMAT = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT)

        fun all(mc: Minecraft): List<LobbyLevelSummary> {
            val saves = mc.f_25803373.toPath().resolve("saves")
            return mc.m_98129977().m_45201496().map {
                LobbyLevelSummary(it, it.m_07607595(), savedDataVersion(saves.resolve(it.m_07607595())))
            }
        }

        // Any exception while opening or reading level.dat, such as a missing file, is caught and
        // mapped to 0.
        private fun savedDataVersion(world: Path): Int = runCatching {
            val data = Files.newInputStream(world.resolve("level.dat")).use(C_08565163::m_38706312).m_81819352("Data")
            data.m_35587574("DataVersion")
        }.getOrDefault(0)

        fun date(time: Long): String = DATE_FORMAT.format(Date(time))
    }
}
