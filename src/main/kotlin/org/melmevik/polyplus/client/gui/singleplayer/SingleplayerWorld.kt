/*
 * Turns a LevelSummary into ready-to-show values for one world list entry: action permissions,
 * labels, a status message with its tone, tags, and filter and search matching. Every value is
 * computed once, when the object is built, so a changed summary needs a new instance. Summaries
 * that are corrupted or symlinks count as broken. For those, the code skips the version, game-mode
 * and command lookups and uses empty strings, zero or false instead.
 */
package org.melmevik.polyplus.client.gui.singleplayer

import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList
import net.minecraft.world.level.GameType
import net.minecraft.world.level.storage.LevelSummary
import net.minecraft.world.level.storage.LevelSummary.CorruptedLevelSummary
import net.minecraft.world.level.storage.LevelSummary.SymlinkLevelSummary
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.lobby.LobbyCompat

class SingleplayerWorld(
    val summary: LevelSummary,
) {
    val id: String = summary.levelId
    val name: String = summary.levelName
    val lastPlayed: Long = summary.lastPlayed
    val iconPath: Path? = summary.icon
    /**
     * Later fields check this before they read version, game mode or commands from the summary.
     */
    val broken: Boolean = summary is CorruptedLevelSummary || summary is SymlinkLevelSummary

    /**
     * Broken worlds get 0. The tag logic never compares this value for them, because they take
     * their own branch.
     */
    val dataVersion: Int = if (broken) 0 else summary.levelVersion().minecraftVersion().version()
    val currentDataVersion: Int = LobbyCompat.dataVersion()
    val canPlay: Boolean = summary.primaryActionActive()
    val canEdit: Boolean = summary.canEdit()
    val canRecreate: Boolean = summary.canRecreate()
    val canDelete: Boolean = summary.canDelete()
    /**
     * The backup permission reuses the edit check.
     */
    val canBackup: Boolean = summary.canEdit()
    val needsFileFixing: Boolean = summary.requiresFileFixing()

    val primaryLabel: String = summary.primaryActionMessage().let {
        // The standard play message becomes the literal "Play". Any other action message is
        // translated.
        if (it == LevelSummary.PLAY_WORLD) "Play" else Platform.i18n().getUnformattedText(it)
    }
    val gameMode: String = if (broken) ""
        else if (summary.isHardcore) tr("selectWorld.gameMode.hardcore")
        else tr("selectWorld.gameMode.${summary.gameMode.getName()}")
    val version: String = if (broken) "" else Platform.i18n().getUnformattedText(summary.worldVersionName)
    val commands: Boolean = !broken && summary.hasCommands()

    /**
     * Compatible worlds join three parts with " · ", giving "<game mode> · <played text> ·
     * <version>". Broken worlds show only the played text.
     */
    val meta: String = if (broken) playedText(lastPlayed)
        else listOf(gameMode, playedText(lastPlayed), version).joinToString(" · ")

    /**
     * Zero or negative times show "Never" instead of a formatted date near the epoch.
     */
    val lastPlayedDate: String = if (lastPlayed > 0) {
        WorldSelectionList.DATE_FORMAT.format(Instant.ofEpochMilli(lastPlayed).atZone(ZoneId.systemDefault()))
    } else "Never"

    /**
     * The first matching case wins, so a world that is both locked and incompatible reports only
     * the lock. A null value means there is no message.
     */
    val status: String? = if (broken) {
        Platform.i18n().getUnformattedText(summary.info)
    } else when {
        summary.isLocked -> tr("selectWorld.locked")
        summary.requiresManualConversion() -> tr("selectWorld.conversion")
        !summary.isCompatible -> Platform.i18n().getUnformattedText(summary.info)
        summary.isDowngrade -> "${tr("selectWorld.tooltip.fromNewerVersion1")} ${tr("selectWorld.tooltip.fromNewerVersion2")}"
        needsFileFixing -> tr("selectWorld.requiresFileFixingTooltip.play")
        summary.shouldBackup() -> "${tr("selectWorld.tooltip.snapshot1")} ${tr("selectWorld.tooltip.snapshot2")}"
        else -> null
    }
    /**
     * Only broken, disabled or newer-version worlds are Danger. Everything else is Warning, even
     * when status is null.
     */
    val statusTone: WorldTone = if (broken || summary.isDisabled || (!broken && summary.isDowngrade)
    ) WorldTone.Danger else WorldTone.Warning

    /**
     * Corrupted and symlink worlds get exactly one tag. Other worlds collect independent tags in
     * this order.
     */
    val tags: List<WorldTag> = buildList {
        when {
            summary is CorruptedLevelSummary -> add(WorldTag("Corrupted", WorldTone.Danger))
            summary is SymlinkLevelSummary -> add(WorldTag("Symlink", WorldTone.Danger))
            else -> {
                if (summary.isLocked) add(WorldTag("Locked", WorldTone.Danger))
                if (summary.requiresManualConversion()) add(WorldTag("Needs conversion", WorldTone.Danger))
                if (!summary.isCompatible) add(WorldTag("Incompatible", WorldTone.Danger))
                // This is limited to compatible worlds, so an incompatible world never gets both
                // "Incompatible" and "Newer version".
                if (summary.isCompatible && summary.isDowngrade) add(WorldTag("Newer version", WorldTone.Danger))
                if (summary.isHardcore) add(WorldTag("Hardcore", WorldTone.Danger))
                // "Needs upgrade" and "Older version" exclude each other. For example, dataVersion
                // 3465 against a current 3700 gives "Older version" only when no file fixing is
                // needed.
                if (needsFileFixing) add(WorldTag("Needs upgrade", WorldTone.Warning))
                else if (summary.isCompatible && dataVersion < currentDataVersion) add(WorldTag("Older version", WorldTone.Neutral))
                if (summary.isExperimental) add(WorldTag("Experimental", WorldTone.Warning))
                if (commands) add(WorldTag("Cheats", WorldTone.Neutral))
            }
        }
    }

    fun matches(filter: WorldFilter): Boolean = when (filter) {
        WorldFilter.All -> true
        // Broken worlds match only All. Survival leaves out hardcore worlds, which the Hardcore
        // filter picks up regardless of game mode.
        WorldFilter.Survival -> !broken && !summary.isHardcore && summary.gameMode == GameType.SURVIVAL
        WorldFilter.Creative -> !broken && summary.gameMode == GameType.CREATIVE
        WorldFilter.Hardcore -> !broken && summary.isHardcore
    }

    /**
     * The needle is not lowercased here, so callers must pass it in lowercase to get a
     * case-insensitive match.
     */
    fun matches(needle: String): Boolean =
        name.lowercase(Locale.ROOT).contains(needle) || id.lowercase(Locale.ROOT).contains(needle)
}
