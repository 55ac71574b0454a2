// Stand-in for Minecraft's texture filtering option values (host class, not rebuilt): plain
// (mipmapped) filtering, or anisotropic filtering, which the anisotropy level applies to.
package net.minecraft.client

enum class TextureFilteringMethod {
    LINEAR, ANISOTROPIC;

    companion object {
        /** Intermediary name of [ANISOTROPIC]. */
        val field_64665: TextureFilteringMethod get() = ANISOTROPIC
    }
}
