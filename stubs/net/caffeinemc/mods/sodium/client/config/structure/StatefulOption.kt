// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): an option with a
// value: the one being edited, and the one last applied to its binding (where the game keeps it).
package net.caffeinemc.mods.sodium.client.config.structure

import net.minecraft.network.chat.Component

abstract class StatefulOption<V : Any>(
    id: String,
    name: Component,
    private val load: () -> V,
    private val save: (V) -> Unit,
) : Option(id, name) {
    private var applied: V = load()
    private var value: V = applied

    fun getValidatedValue(): V = value

    fun getAppliedValue(): V = applied

    fun modifyValue(value: V) {
        this.value = value
    }

    override fun hasChanged(): Boolean = value != applied

    internal fun apply() {
        save(value)
        applied = value
    }

    internal fun reset() {
        applied = load()
        value = applied
    }
}
