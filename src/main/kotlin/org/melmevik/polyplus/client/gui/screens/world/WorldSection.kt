/*
 * Eleven section constants, from Name through Experiments, in declaration order.
 */
package org.melmevik.polyplus.client.gui.screens.world

enum class WorldSection {
    Name,
    Seed,
    GameMode,
    Difficulty,
    AllowCommands,
    BonusChest,
    GenerateStructures,
    WorldType,
    GameRules,
    DataPacks,
    Experiments
}
