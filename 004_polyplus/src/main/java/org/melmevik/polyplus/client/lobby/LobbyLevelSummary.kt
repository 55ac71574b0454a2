/*
 * Wraps one saved-world entry for the lobby's world list, falling back to levelId and fixed
 * defaults when no save object is given. The symlink and corrupted subclasses pass null, which
 * makes such an entry disabled and uneditable but still deletable. all builds one summary per save
 * entry from the game, and compareTo orders entries by most recent play first.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06007608
import net.minecraft.unmapped.C_87007645
import org.melmevik.oneconfig.internal.legacy.chat.Component

/** Summary of a saved world. */
open class LobbyLevelSummary(
    private val save: C_87007645?,
    val levelId: String,
) : Comparable<LobbyLevelSummary> {

    /**
     * With no save object the folder id is shown as the name.
     */
    val levelName: String
        get() = save?.m_59791697() ?: levelId

    /**
     * Zero for entries without a save, so they sort after every played world.
     */
    val lastPlayed: Long
        get() = save?.m_72519233() ?: 0L

    /**
     * Rebuilt from the game directory on each read; the file is not checked to exist.
     */
    val icon: Path
        get() = Minecraft.m_20213497().f_25803373.toPath().resolve("saves").resolve(levelId).resolve("icon.png")

    val gameMode: C_06007608.C_36868821
        get() = save?.m_12400919() ?: C_06007608.C_36868821.f_41548459

    val isHardcore: Boolean
        get() = save?.m_72439530() ?: false

    val isLocked: Boolean
        get() = false

    val isCompatible: Boolean
        get() = true

    val isDowngrade: Boolean
        get() = false

    val isExperimental: Boolean
        get() = false

    /**
     * isDisabled, primaryActionActive, canEdit and canRecreate all hinge on save being null,
     * leaving canDelete as the only action for such entries.
     */
    val isDisabled: Boolean
        get() = save == null

    val info: Component
        get() = LobbyCommonComponents.EMPTY

    val worldVersionName: Component
        get() = Component.literal(VERSION_NAME)

    fun hasCommands(): Boolean = save?.m_70348337() ?: false

    fun requiresManualConversion(): Boolean = save?.m_88572589() ?: false

    fun shouldBackup(): Boolean = false

    fun primaryActionActive(): Boolean = save != null

    fun canEdit(): Boolean = save != null

    fun canRecreate(): Boolean = save != null

    fun canDelete(): Boolean = true

    /**
     * The comparison is reversed, e.g. lastPlayed 200 against 100 compares as less, so newer
     * worlds sort first.
     */
    override fun compareTo(other: LobbyLevelSummary): Int = other.lastPlayed.compareTo(lastPlayed)

    class SymlinkLevelSummary(levelId: String) : LobbyLevelSummary(null, levelId)
    class CorruptedLevelSummary(levelId: String) : LobbyLevelSummary(null, levelId)

    companion object {
        private const val VERSION_NAME = "1.8.9"

        // Formats epoch milliseconds as year/month/day and 24-hour time; Locale.ROOT keeps the
        // output independent of the user's locale.
        val DATE_FORMAT = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT)
        fun date(time: Long): String = DATE_FORMAT.format(Date(time))

        // Entries keep the order the game returns; callers sort with compareTo if needed.
        fun all(mc: Minecraft): List<LobbyLevelSummary> =
            mc.m_98129977().m_45201496().map { LobbyLevelSummary(it, it.m_07607595()) }
    }
}
