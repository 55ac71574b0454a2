// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): an option choosing one
// of an enum's allowed values, each with its display name.
package net.caffeinemc.mods.sodium.client.config.structure

import net.minecraft.network.chat.Component

class EnumOption<E : Enum<E>>(
    id: String,
    name: Component,
    private val enumClass: Class<E>,
    load: () -> E,
    save: (E) -> Unit,
    private val allowed: Set<E> = enumClass.enumConstants.toSet(),
    private val names: (E) -> Component = { Component.literal(it.name) },
) : StatefulOption<E>(id, name, load, save) {
    fun getEnumClass(): Class<E> = enumClass

    fun isValueAllowed(value: E): Boolean = value in allowed

    fun getElementName(value: E): Component = names(value)
}
