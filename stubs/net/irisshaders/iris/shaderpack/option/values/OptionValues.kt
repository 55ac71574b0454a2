// Stand-in for Iris's shader pack option values (an outside mod, not served): the pack's declared options
// with their defaults, and the values the player set.
package net.irisshaders.iris.shaderpack.option.values

class OptionValues(val optionSet: OptionSet, private val set: Map<String, String> = emptyMap()) {
    fun getBooleanValueOrDefault(name: String): Boolean = set[name]?.toBoolean() ?: optionSet.booleanOptions[name] ?: false
    fun getStringValueOrDefault(name: String): String? = set[name] ?: optionSet.stringOptions[name]

    /** The options a pack declares, by name, with their default values. */
    class OptionSet(val booleanOptions: Map<String, Boolean>, val stringOptions: Map<String, String>)
}
