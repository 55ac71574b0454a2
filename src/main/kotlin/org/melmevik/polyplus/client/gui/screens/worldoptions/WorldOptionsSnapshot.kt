package org.melmevik.polyplus.client.gui.screens.worldoptions

/** State shown by the world options screen. */
internal class WorldOptionsSnapshot(
    val difficulty: Int,
    val difficultyLocked: Boolean,
    val hardcore: Boolean,
    val demo: Boolean,
    val owner: Boolean,
    val canChange: Boolean,
    val commandsOwner: Boolean,
    val defaultMode: Int?,
    val personalMode: Int?,
    val allowCommands: Boolean?,
    val rules: List<RuleEntry> = emptyList(),
    val multiplayer: MultiplayerState? = null,
    /** Restriction keys, or `null` if not known. */
    val restrictions: List<String>? = null,
)
