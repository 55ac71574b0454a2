// Stand-in for Minecraft's client asset (host class, not rebuilt): an asset id and, for a texture,
// the path of its image under textures/ (or, for a downloaded one, where it is kept and its address).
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

        /** Intermediary name of [texturePath]. */
        fun comp_3627(): Identifier = texturePath()
    }

    /** A texture fetched from [url] (a player's skin or cape), kept under [texturePath]. */
    data class DownloadedTexture(private val texturePath: Identifier, val url: String) : Texture {
        override fun id(): Identifier = texturePath

        override fun texturePath(): Identifier = texturePath

        fun url(): String = url
    }

    companion object {
        /** Intermediary name of the [ResourceTexture] constructor, reached as `class_12079.class_10726(id)`. */
        fun class_10726(id: Identifier): ResourceTexture = ResourceTexture(id)
    }
}
