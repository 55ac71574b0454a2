/*
 * Turns one level summary into display-ready values for a singleplayer world list: labels, a
 * status line with its tone, tag chips and permission flags, all computed once at construction.
 * Corrupted or symlinked summaries lose most details, and both matches methods read these
 * precomputed fields.
 */
package org.melmevik.polyplus.client.gui.singleplayer

import net.minecraft.unmapped.C_06007608
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyLevelSummary
import java.nio.file.Path

class SingleplayerWorld(val summary: LobbyLevelSummary) {
    val id: String = summary.levelId
    val name: String = summary.levelName
    val lastPlayed: Long = summary.lastPlayed
    val iconPath: Path? = summary.icon
    /**
     * Corrupted and symlinked summaries count as broken; the fields below then fall back to empty
     * text or skip checks.
     */
    val broken: Boolean = summary is LobbyLevelSummary.CorruptedLevelSummary || summary is LobbyLevelSummary.SymlinkLevelSummary
    val dataVersion: Int = LobbyCompat.dataVersion()
    val currentDataVersion: Int = LobbyCompat.dataVersion()

    val canPlay: Boolean = summary.primaryActionActive()
    val canEdit: Boolean = summary.canEdit()
    val canRecreate: Boolean = summary.canRecreate()
    val canDelete: Boolean = summary.canDelete()
    val canBackup: Boolean = summary.canEdit()
    /**
     * Initializers read this once, so the status and tags reflect its value at construction.
     */
    var needsFileFixing: Boolean = false
        private set
    val primaryLabel: String = "Play"
    /**
     * Hardcore overrides the stored game mode; broken worlds get empty text.
     */
    val gameMode: String = when {
        broken -> ""
        summary.isHardcore -> tr("selectWorld.gameMode.hardcore")
        else -> tr("selectWorld.gameMode.${summary.gameMode.m_51006294()}")
    }

    val version: String = if (broken) "" else Platform.i18n().getUnformattedText(summary.worldVersionName)
    val commands: Boolean = !broken && summary.hasCommands()
    /**
     * Broken worlds show only the played text, so no separators surround an empty mode and
     * version.
     */
    val meta: String = if (broken) {
        playedText(lastPlayed)
    } else {
        listOf(gameMode, playedText(lastPlayed), version).joinToString(" \u00b7 ")
    }
    val lastPlayedDate: String = if (lastPlayed > 0L) LobbyLevelSummary.date(lastPlayed) else "Never"

    /**
     * The first matching case wins, so a locked world from a newer version shows only the lock
     * message; null means no status.
     */
    val status: String? = when {
        broken -> Platform.i18n().getUnformattedText(summary.info)
        summary.isLocked -> tr("selectWorld.locked")
        summary.requiresManualConversion() -> tr("selectWorld.conversion")
        !summary.isCompatible -> Platform.i18n().getUnformattedText(summary.info)
        summary.isDowngrade -> tr("selectWorld.tooltip.fromNewerVersion1") + " " + tr("selectWorld.tooltip.fromNewerVersion2")
        needsFileFixing -> tr("selectWorld.requiresFileFixingTooltip.play")
        summary.shouldBackup() -> tr("selectWorld.tooltip.snapshot1") + " " + tr("selectWorld.tooltip.snapshot2")
        else -> null
    }
    /**
     * A locked or snapshot status without the disabled or newer-version flags stays Warning.
     */
    val statusTone: WorldTone = if (broken || summary.isDisabled || (!broken && summary.isDowngrade)) WorldTone.Danger else WorldTone.Warning

    /**
     * Broken worlds get exactly one tag; otherwise tags accumulate, so a hardcore world with
     * cheats gets both.
     */
    val tags: List<WorldTag> = buildList {
        when {
            summary is LobbyLevelSummary.CorruptedLevelSummary -> add(WorldTag("Corrupted", WorldTone.Danger))
            summary is LobbyLevelSummary.SymlinkLevelSummary -> add(WorldTag("Symlink", WorldTone.Danger))
            else -> {
                if (summary.isLocked) add(WorldTag("Locked", WorldTone.Danger))
                if (summary.requiresManualConversion()) add(WorldTag("Needs conversion", WorldTone.Danger))
                if (!summary.isCompatible) add(WorldTag("Incompatible", WorldTone.Danger))
                // An incompatible downgrade gets Incompatible rather than this tag.
                if (summary.isCompatible && summary.isDowngrade) add(WorldTag("Newer version", WorldTone.Danger))
                if (summary.isHardcore) add(WorldTag("Hardcore", WorldTone.Danger))
                if (needsFileFixing) add(WorldTag("Needs upgrade", WorldTone.Warning))
                if (!needsFileFixing && summary.isCompatible && dataVersion < currentDataVersion) add(WorldTag("Older version", WorldTone.Neutral))
                if (summary.isExperimental) add(WorldTag("Experimental", WorldTone.Warning))
                if (commands) add(WorldTag("Cheats", WorldTone.Neutral))
            }
        }
    }

    fun matches(filter: WorldFilter): Boolean {
        // Broken worlds match only All; Survival also excludes hardcore, while Creative checks the
        // game mode alone.
        return when (filter) {
            WorldFilter.All -> true
            WorldFilter.Survival -> !broken && !summary.isHardcore && summary.gameMode == C_06007608.C_36868821.f_41548459
            WorldFilter.Creative -> !broken && summary.gameMode == C_06007608.C_36868821.f_11202516
            WorldFilter.Hardcore -> !broken && summary.isHardcore
        }
    }

    /**
     * The needle is not lowercased here, so callers pass it lowercase; an empty needle matches
     * every world.
     */
    fun matches(needle: String): Boolean {
        return name.lowercase().contains(needle) || id.lowercase().contains(needle)
    }
}
