// Stand-in for Minecraft's environment attribute (host class, not rebuilt): a named value of the
// environment (sky colour, fog colour, ...) with its default.
package net.minecraft.world.attribute

class EnvironmentAttribute<T>(val name: String, val defaultValue: T) {
    override fun toString(): String = name
}
