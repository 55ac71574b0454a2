// Stand-in for Minecraft's NBT int array tag (host class, not rebuilt): an int array as a tag.
package net.minecraft.nbt

class IntArrayTag(val value: IntArray) : Tag(11)
