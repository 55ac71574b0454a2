// Stand-in for Minecraft's saved-world summary (host class, not rebuilt): the folder, name, last
// played time, mode and icon of one world in the saves folder (as LevelStorageSource read them), what
// may be done with it and the labels the world list shows; newest played first.
package net.minecraft.world.level.storage

import java.nio.file.Path
import net.minecraft.SharedConstants
import net.minecraft.network.chat.Component
import net.minecraft.world.level.GameType

open class LevelSummary(
    val levelId: String,
    val levelName: String,
    val lastPlayed: Long,
    val gameMode: GameType,
    val isHardcore: Boolean,
    private val hasCommands: Boolean,
    val icon: Path,
    val isLocked: Boolean,
    private val levelVersion: LevelVersion = LevelVersion(DataVersion(SharedConstants.getCurrentVersion().dataVersion().version)),
) : Comparable<LevelSummary> {
    open val isDisabled: Boolean get() = false
    val isExperimental: Boolean get() = false
    val isDowngrade: Boolean get() = levelVersion.minecraftVersion().version > currentVersion()
    val isCompatible: Boolean get() = true
    val worldVersionName: Component get() = Component.literal(net.fabricmc.loader.impl.launch.knot.KnotClient.MINECRAFT_VERSION)

    /** The line under the name: mode, then version. */
    open val info: Component
        get() = Component.translatable(if (isHardcore) "gameMode.hardcore" else "gameMode.${gameMode.getName()}")

    fun levelVersion(): LevelVersion = levelVersion

    fun hasCommands(): Boolean = hasCommands

    open fun primaryActionActive(): Boolean = !isDisabled

    open fun primaryActionMessage(): Component = PLAY_WORLD

    open fun canEdit(): Boolean = !isDisabled

    open fun canRecreate(): Boolean = !isDisabled

    fun canDelete(): Boolean = true

    fun requiresFileFixing(): Boolean = false

    fun requiresManualConversion(): Boolean = false

    fun shouldBackup(): Boolean = isDowngrade

    override fun compareTo(other: LevelSummary): Int =
        if (lastPlayed != other.lastPlayed) other.lastPlayed.compareTo(lastPlayed) else levelId.compareTo(other.levelId)

    private fun currentVersion(): Int = SharedConstants.getCurrentVersion().dataVersion().version

    /** A world whose folder is (or holds) a symlink the game does not allow. */
    class SymlinkLevelSummary(levelId: String, icon: Path) :
        LevelSummary(levelId, levelId, 0L, GameType.SURVIVAL, false, false, icon, false) {
        override val isDisabled: Boolean get() = true
        override val info: Component get() = Component.translatable("symlink_warning.title")
        override fun primaryActionMessage(): Component = Component.translatable("symlink_warning.title")
    }

    /** A world whose data can't be read. */
    class CorruptedLevelSummary(levelId: String, icon: Path, lastPlayed: Long) :
        LevelSummary(levelId, levelId, lastPlayed, GameType.SURVIVAL, false, false, icon, false) {
        override val isDisabled: Boolean get() = true
        override val info: Component get() = Component.translatable("recover_world.warning")
        override fun primaryActionActive(): Boolean = false
    }

    companion object {
        @JvmField
        val PLAY_WORLD: Component = Component.translatable("selectWorld.select")
    }
}
