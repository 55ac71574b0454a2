/*
 * Holds one texture binding of a nameplate shader: its name, sampler unit, source kind, slot index
 * and texture string.
 */
package org.melmevik.polyplus.client.nameplate.material

/**
 * A texture a shader reads.
 *
 * [unit] is the shader's sampler index.
 *
 * @property kind What each draw must supply for it, one of the KIND_ constants.
 * @property index Which slot the texture is taken from.
 */
class NameplateSampler(val name: String, val unit: Int, val kind: Int, val index: Int, val texture: String) {
    companion object {
        /**
         * KIND_ codes are plain ints compared directly, as NameplateShader does for KIND_ATLAS.
         */
        const val KIND_BUNDLE = 0
        const val KIND_VANILLA = 1
        const val KIND_ATLAS = 2
    }
}
