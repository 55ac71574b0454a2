// Stand-in for authlib's profile property map (Mojang's account library, not served by a
// registry): the properties of a profile by name, several allowed under one name.
package com.mojang.authlib.properties

class PropertyMap {
    private val byName = LinkedHashMap<String, MutableList<Property>>()

    fun put(name: String, property: Property): Boolean = byName.getOrPut(name) { ArrayList() }.add(property)

    fun get(name: String): Collection<Property> = byName[name].orEmpty()

    fun containsKey(name: String): Boolean = byName[name].orEmpty().isNotEmpty()

    fun values(): Collection<Property> = byName.values.flatten()

    override fun equals(other: Any?): Boolean = other is PropertyMap && other.byName == byName

    override fun hashCode(): Int = byName.hashCode()

    override fun toString(): String = byName.toString()
}
