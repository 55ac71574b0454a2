// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): every mod's options,
// applied to their bindings together or read back from them.
package net.caffeinemc.mods.sodium.client.config.structure

class Config(private val modOptions: List<ModOptions>) {
    fun getModOptions(): List<ModOptions> = modOptions

    private fun options(): List<StatefulOption<*>> = modOptions.flatMap { it.pages() }.flatMap { it.groups() }
        .flatMap { it.options() }.filterIsInstance<StatefulOption<*>>()

    fun applyAllOptions() = options().filter { it.hasChanged() }.forEach { it.apply() }

    fun resetAllOptionsFromBindings() = options().forEach { it.reset() }

    fun anyOptionChanged(): Boolean = options().any { it.hasChanged() }

    /** Recomputes values that depend on other options; no option here depends on another. */
    fun invalidateGlobalRebuildDependents() {}
}
