// Stand-in for Minecraft's entity attribute (host class, not rebuilt): a named value with its default.
package net.minecraft.world.entity.ai.attributes

class Attribute(val descriptionId: String, val defaultValue: Double)
