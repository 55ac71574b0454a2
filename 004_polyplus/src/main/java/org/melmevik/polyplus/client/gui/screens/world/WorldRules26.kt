/*
 * Adapts an editable rule set taken from ui to the WorldRules interface. The constructor walks
 * copy once, sorting its keys into a boolean-typed map and a number-typed map by id and building a
 * sorted WorldRule list. value, accepts and set then look up those maps by id and act on copy.
 * Edits reach ui only when apply runs.
 */
package org.melmevik.polyplus.client.gui.screens.world

import kotlin.comparisons.compareBy

import net.minecraft.class_1928
import net.minecraft.class_2561
import net.minecraft.class_2564
import net.minecraft.class_8100

private class WorldRules26(private val ui: class_8100) : WorldRules {
	/**
	 * Every read and write below goes through this one object, so edits pile up here until apply
	 * hands it to ui.
	 */
	private val copy: class_1928 = ui.method_48734().method_27325(ui.method_48728().comp_1030().comp_1011())

	private val toggles: MutableMap<String, class_1928.class_4313<class_1928.class_4310>> = HashMap()
	private val numbers: MutableMap<String, Pair<class_1928.class_4313<class_1928.class_4312>, class_1928.class_4314<class_1928.class_4312>>> = HashMap()

	override val rules: List<WorldRule>

	init {
		val found = ArrayList<WorldRule>()

		copy.method_20744(object : class_1928.class_4311 {
			override fun method_27329(key: class_1928.class_4313<class_1928.class_4310>, type: class_1928.class_4314<class_1928.class_4310>) {
				toggles[key.method_20771()] = key
				addRule(found, key, WorldRuleKind.Toggle, type.method_20773().method_20779())
			}

			override fun method_27330(key: class_1928.class_4313<class_1928.class_4312>, type: class_1928.class_4314<class_1928.class_4312>) {
				numbers[key.method_20771()] = key to type
				addRule(found, key, WorldRuleKind.Number, type.method_20773().method_20779())
			}
		})

		val category = HashMap<String, String>()
		(toggles.values + numbers.values.map { it.first }).forEach { key ->
			category[key.method_20771()] = key.method_27335().method_27328()
		}
		// The sort uses the raw category string from the key rather than the translated one, and
		// then the translated label, so rules in one category appear in label order.
		rules = found.sortedWith(compareBy({ category[it.id] }, { it.label }))
	}

	/**
	 * Toggles are checked before numbers, and an id found in neither map falls back to the rule's
	 * own default.
	 */
	override fun value(rule: WorldRule): String =
		toggles[rule.id]?.let { copy.method_20746(it).method_20779() }
			?: numbers[rule.id]?.let { copy.method_20746(it.first).method_20779() }
			?: rule.defaultValue

	override fun accepts(rule: WorldRule, value: String): Boolean {
		// Only the exact strings "true" and "false" pass, so "True" or "1" is rejected. Ids found
		// in neither map return false.
		if (rule.id in toggles) return value.toBooleanStrictOrNull() != null
		return numbers[rule.id]?.second?.let { it.method_20773().method_27332(value) } ?: false
	}

	override fun set(rule: WorldRule, value: String): Boolean {
		toggles[rule.id]?.let {
			val parsed = value.toBooleanStrictOrNull() ?: return false
			copy.method_20746(it).method_20758(parsed, null)
			return true
		}
		// The result of method_27332 on the stored value is returned as is, so a rejected string
		// reports false without any other signal.
		return numbers[rule.id]?.first?.let { copy.method_20746(it).method_27332(value) } ?: false
	}

	override fun apply() {
		ui.method_48697(copy)
	}

	private fun addRule(found: ArrayList<WorldRule>, key: class_1928.class_4313<*>, kind: WorldRuleKind, defaultValue: String) {
		// The description stays null unless class_2564.method_43476 returns true for this tooltip.
		val tooltip = class_2561.method_43471(key.method_27334() + ".description")
		found.add(
			WorldRule(
				id = key.method_20771(),
				label = class_2561.method_43471(key.method_27334()).string,
				description = if (class_2564.method_43476(tooltip)) tooltip.string else null,
				category = class_2561.method_43471(key.method_27335().method_27328()).string,
				kind = kind,
				defaultValue = defaultValue,
			)
		)
	}
}
