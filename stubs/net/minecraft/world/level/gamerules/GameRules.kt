// Stand-in for Minecraft's game rules of a world (host class, not rebuilt): a set of the vanilla
// rules (a subset: those a new world's screen shows first) with their values.
package net.minecraft.world.level.gamerules

import java.util.stream.Stream
import net.minecraft.server.MinecraftServer
import net.minecraft.world.flag.FeatureFlagSet

class GameRules private constructor(private val values: MutableMap<GameRule<*>, Any?>) {
    /**
     * Ignores [features], so every listed rule is present, whereas the game leaves out rules whose
     * features are disabled.
     */
    constructor(features: FeatureFlagSet) : this(RULES.associateWithTo(LinkedHashMap<GameRule<*>, Any?>()) { it.defaultValue() })

    fun availableRules(): Stream<GameRule<*>> = values.keys.stream()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(rule: GameRule<T>): T = values[rule] as T

    fun <T> getAsString(rule: GameRule<T>): String = rule.serialize(get(rule))

    /**
     * Only stores the value and ignores [server], which the game notifies of the change.
     */
    fun <T> set(rule: GameRule<T>, value: T, server: MinecraftServer?) {
        values[rule] = value
    }

    fun copy(features: FeatureFlagSet): GameRules = GameRules(LinkedHashMap(values))

    companion object {
        private fun bool(id: String, category: GameRuleCategory, value: Boolean) = GameRule(id, category, GameRuleType.BOOL, value)

        private fun int(id: String, category: GameRuleCategory, value: Int) = GameRule(id, category, GameRuleType.INT, value)

        @JvmField val ADVANCE_TIME = bool("advance_time", GameRuleCategory.UPDATES, true)
        @JvmField val ADVANCE_WEATHER = bool("advance_weather", GameRuleCategory.UPDATES, true)
        @JvmField val KEEP_INVENTORY = bool("keep_inventory", GameRuleCategory.PLAYER, false)
        @JvmField val NATURAL_HEALTH_REGENERATION = bool("natural_health_regeneration", GameRuleCategory.PLAYER, true)
        @JvmField val MOB_GRIEFING = bool("mob_griefing", GameRuleCategory.MOBS, true)
        @JvmField val SPAWN_MOBS = bool("spawn_mobs", GameRuleCategory.SPAWNING, true)
        @JvmField val BLOCK_DROPS = bool("block_drops", GameRuleCategory.DROPS, true)
        @JvmField val RANDOM_TICK_SPEED = int("random_tick_speed", GameRuleCategory.UPDATES, 3)
        @JvmField val SHOW_DEATH_MESSAGES = bool("show_death_messages", GameRuleCategory.CHAT, true)
        @JvmField val RESPAWN_RADIUS = int("respawn_radius", GameRuleCategory.PLAYER, 10)

        private val RULES = listOf(
            ADVANCE_TIME, ADVANCE_WEATHER, KEEP_INVENTORY, NATURAL_HEALTH_REGENERATION, MOB_GRIEFING,
            SPAWN_MOBS, BLOCK_DROPS, RANDOM_TICK_SPEED, SHOW_DEATH_MESSAGES, RESPAWN_RADIUS,
        )
    }
}
