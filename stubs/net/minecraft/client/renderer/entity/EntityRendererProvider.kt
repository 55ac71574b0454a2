// Stand-in for Minecraft's entity renderer factory (host class, not rebuilt): the context a renderer is
// made with (the stand-in's renderers need nothing from it).
package net.minecraft.client.renderer.entity

fun interface EntityRendererProvider<T> {
    fun create(context: Context): T

    class Context
}
