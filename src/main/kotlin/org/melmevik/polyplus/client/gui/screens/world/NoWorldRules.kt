/*
 * Supplies an empty rule list. value falls back to the rule's default, while set and accepts
 * always return false.
 */
package org.melmevik.polyplus.client.gui.screens.world

/** Placeholder for versions without game rules. */
internal object NoWorldRules : WorldRules {
    override val rules = emptyList<WorldRule>()
    override fun value(rule: WorldRule): String = rule.defaultValue
    override fun set(rule: WorldRule, value: String) = false
    override fun accepts(rule: WorldRule, value: String) = false
    override fun apply() {}
}
