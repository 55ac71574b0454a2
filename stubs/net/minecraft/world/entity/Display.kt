// Stand-in for Minecraft's display entities (host class, not rebuilt): a block, item or text shown in the world.
package net.minecraft.world.entity

abstract class Display(type: EntityType<*>) : Entity(type) {
    class TextDisplay(type: EntityType<*>) : Display(type)
}
