// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): a whole-number option
// on a stepped range, shown through its formatter.
package net.caffeinemc.mods.sodium.client.config.structure

import net.caffeinemc.mods.sodium.api.config.option.SteppedValidator
import net.minecraft.network.chat.Component

class IntegerOption(
    id: String,
    name: Component,
    private val validator: SteppedValidator,
    load: () -> Int,
    save: (Int) -> Unit,
    private val format: (Int) -> Component = { Component.literal(it.toString()) },
) : StatefulOption<Int>(id, name, load, save) {
    fun getSteppedValidator(): SteppedValidator = validator

    fun formatValue(value: Int): Component = format(value)
}
