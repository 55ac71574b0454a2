package org.melmevik.polyplus.client.gui.screens.worldoptions

/**
 * Changes consumed by [WorldOptionsPlatform.apply] and [MultiplayerPlatform.apply].
 * Nulls mean "unchanged".
 */
class WorldOptionsChanges(
    val difficulty: Int?,
    val lockDifficulty: Boolean,
    val defaultMode: Int?,
    val personalMode: Int?,
    val allowCommands: Boolean?,
    val rules: Map<String, Any> = emptyMap(),
    val lan: LanChange? = null,
    val guestCommands: Boolean? = null,
    val forceMode: Boolean? = null,
)
