/*
 * Turns the world-creation game rules into sorted, editable WorldRule entries and edits a private
 * copy of them. Construction builds the rule list once, ordered by category id and then translated
 * label, and indexes each source rule by id. Reads, checks and writes look a WorldRule up by id
 * and convert strings through its GameRule; the UI state changes only when apply() assigns the
 * copy back.
 */
package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentUtils
import net.minecraft.world.level.gamerules.GameRule
import net.minecraft.world.level.gamerules.GameRuleType
import net.minecraft.world.level.gamerules.GameRules
import java.util.LinkedHashMap

/**
 * [WorldRules] backed by a copy of the creation UI's [WorldCreationUiState.gameRules];
 * [apply] hands the edited copy back through `setGameRules()`.
 */
internal class WorldRules26(private val ui: WorldCreationUiState) : WorldRules {
    /* Edited copy of the UI's rules, so nothing is written back before apply(). */
    private val copy = ui.gameRules.copy(ui.settings.dataConfiguration().enabledFeatures())
    /**
     * Filled as a side effect of building rules below, so it must be declared before that
     * initializer runs.
     */
    private val byId = LinkedHashMap<String, GameRule<Any>>()

    override val rules: List<WorldRule> = copy.availableRules().toList()
        .map { it as GameRule<Any> }
        .sortedWith(
            compareBy<GameRule<Any>>({ it.category().descriptionId.toString() }, { Component.translatable(it.descriptionId).string }),
        )
        .map { rule ->
            byId[rule.id()] = rule
            // The tooltip key is the label key plus ".description"; the description stays null
            // when no translation resolves for it.
            val tooltip = Component.translatable(rule.descriptionId + ".description")
            WorldRule(
                id = rule.id(),
                label = Component.translatable(rule.descriptionId).string,
                description = tooltip.takeIf { ComponentUtils.isTranslationResolvable(it) }?.string,
                category = rule.category().label().string,
                kind = if (rule.gameRuleType() == GameRuleType.BOOL) WorldRuleKind.Toggle else WorldRuleKind.Number,
                defaultValue = rule.serialize(rule.defaultValue()),
            )
        }

    /**
     * An id missing from byId falls back to the rule's own default string.
     */
    override fun value(rule: WorldRule): String = byId[rule.id]?.let(copy::getAsString) ?: rule.defaultValue
    override fun accepts(rule: WorldRule, value: String): Boolean = byId[rule.id]?.deserialize(value)?.result()?.isPresent == true

    override fun set(rule: WorldRule, value: String): Boolean {
        val key = byId[rule.id] ?: return false
        // A string that fails to deserialize returns false and leaves the copy unchanged.
        val parsed = key.deserialize(value).result().orElse(null) ?: return false
        copy.set(key, parsed, null)
        return true
    }

    /* Hand the edited copy back to the creation UI. */
    override fun apply() { ui.gameRules = copy }
}
