/*
 * Holds a resolved nameplate shader and its bindings, computing two flags once at construction
 * from the fragment source and the sampler kinds.
 */
package org.melmevik.polyplus.client.nameplate.material

/**
 * A resolved shader program and the bindings a nameplate draw has to supply.
 */
class NameplateShader(
    val key: String,
    val material: Int,
    val vertex: String,
    val fragment: String,
    val samplers: Array<NameplateSampler>,
    val uniformWords: Int,
    val additive: Boolean,
    val depthPrepass: Boolean,
    val loose: Array<NameplateLooseUniform>,
    val supported: Boolean,
) {
    /** The fragment source reads the color target's dimensions. */
    val readsScreen: Boolean = fragment.contains(SCREEN_SIZE)

    /**
     * False for an empty sampler array.
     */
    val atlasSamplers: Boolean = samplers.any { it.kind == NameplateSampler.KIND_ATLAS }

    companion object {
        /**
         * Matched as a plain substring, so a comment or longer identifier containing it also sets
         * readsScreen.
         */
        const val SCREEN_SIZE = "ScreenSize"
    }
}
