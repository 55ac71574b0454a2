/*
 * Declares the state and hooks that the world-creation screens bind to. Most settings are mutable
 * vars paired with a *Locked flag, game mode and world type choose from supplied lists, and
 * actions cover data packs, experiments, create and cancel. gameRulesLocked is the only member
 * with a default, false.
 */
package org.melmevik.polyplus.client.gui.screens.world

/** Backend hooks for the world-creation screens. */
interface WorldDraft {
    val sections: Set<WorldSection>
    val recreated: Boolean

    var name: String
    val folder: String
    var seed: String
    val gameModes: List<WorldGameMode>
    var gameMode: WorldGameMode
    val gameModeLocked: Boolean
    var difficulty: WorldDifficulty
    val difficultyLocked: Boolean
    var allowCommands: Boolean
    val allowCommandsLocked: Boolean
    val bonusChestLocked: Boolean
    var bonusChest: Boolean
    val generateStructuresLocked: Boolean
    var generateStructures: Boolean
    val worldTypes: List<WorldTypeOption>
    val extraWorldTypes: List<WorldTypeOption>
    var worldType: WorldTypeOption
    val worldTypeLocked: Boolean
    val gameRulesLocked: Boolean get() = false
    val canCustomizeType: Boolean
    fun customizeType()
    fun editRules(): WorldRules
    val dataPackCount: Int
    val experimental: Boolean
    fun openDataPacks()
    fun openExperiments()
    fun create()
    fun cancel()
    fun useVanilla()
}
