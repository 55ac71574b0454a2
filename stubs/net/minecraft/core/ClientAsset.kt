// Stand-in for Minecraft's client asset (host class, not rebuilt): an asset id and, for a texture,
// the path of its image under textures/.
package net.minecraft.core

import net.minecraft.resources.Identifier

interface ClientAsset {
    fun id(): Identifier

    interface Texture : ClientAsset {
        fun texturePath(): Identifier
    }

    /** A texture shipped in the resources: [id] ns:a/b reads ns:textures/a/b.png. */
    data class ResourceTexture(private val id: Identifier) : Texture {
        override fun id(): Identifier = id

        override fun texturePath(): Identifier = Identifier.fromNamespaceAndPath(id.namespace, "textures/${id.path}.png")
    }
}
