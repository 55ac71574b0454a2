package org.melmevik.polyplus.client.gui.screens.worldoptions

import com.mojang.brigadier.arguments.IntegerArgumentType
import kotlin.comparisons.compareBy
import net.minecraft.client.Minecraft
import net.minecraft.locale.Language
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.gamerules.GameRule
import net.minecraft.world.level.gamerules.GameRuleType
import net.minecraft.world.level.gamerules.GameRules

object GameRulesPlatform {

    /** Canonical category order; unknown categories sort to the end. */
    private val categoryOrder = listOf("player", "mobs", "spawning", "drops", "updates", "chat", "misc")

    /**
     * Empty when there is no integrated server, so a client on a remote server gets no rules.
     * Entries sort by category position first, then by label.
     */
    internal fun read(): List<RuleEntry> {
        val server = Minecraft.getInstance().singleplayerServer ?: return emptyList()
        val rules = rulesOf(server)
        return rules.availableRules()
            .map { entryOf(rules, it) }
            .toList()
            .sortedWith(compareBy({ it.categoryOrder }, { it.label }))
    }

    fun write(values: Map<String, Any>) {
        val server = Minecraft.getInstance().singleplayerServer ?: return
        // The update runs on the server thread. Only rules whose id is a key in values change, and
        // keys matching no rule are ignored.
        server.execute {
            val rules = rulesOf(server)
            rules.availableRules().forEach { rule ->
                values[rule.id()]?.let { assign(rules, rule, it, server) }
            }
        }
    }

    private fun rulesOf(server: MinecraftServer): GameRules = server.gameRules

    /**
     * One rule into a [RuleEntry]. Generic so the rule's value type is captured for `get`.
     */
    private fun <T : Any> entryOf(rules: GameRules, rule: GameRule<T>): RuleEntry {
        // Non-integer rules fall back to the full Int range as their bounds.
        val integer = rule.argument() as? IntegerArgumentType
        // Category position is the index in categoryOrder: "drops" gets 3, and an unlisted
        // category gets 7, so it sorts after all listed ones.
        return RuleEntry(
            rule.id(),
            labelOf(rule.descriptionId, rule.id()),
            rule.category().label().string,
            categoryOrder.indexOf(rule.category().id().path)
                .let { if (it < 0) categoryOrder.size else it },
            rule.gameRuleType() == GameRuleType.BOOL,
            rules.get(rule),
            integer?.minimum ?: Int.MIN_VALUE,
            integer?.maximum ?: Int.MAX_VALUE,
        )
    }

    /** Writes [value] into [rule], casting it to the rule's value type. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> assign(rules: GameRules, rule: GameRule<T>, value: Any, server: MinecraftServer) {
        // The value must already be the rule's own type, since the erased cast does not check it
        // here.
        rules.set(rule, value as T, server)
    }

    /**
     * The translation text for [key], or [fallback] when the current language doesn't define it.
     */
    private fun labelOf(key: String, fallback: String): String =
        if (Language.getInstance().has(key)) Language.getInstance().getOrDefault(key) else fallback
}
