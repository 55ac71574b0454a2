/*
 * The arrays are indexed by material or texture index, and release nulls their slots as it frees
 * them. The accessors use getOrNull, so an index out of range answers null instead of throwing.
 */
package org.melmevik.polyplus.client.nameplate.material

/**
 * A nameplate's compiled shaders and uploaded textures.
 *
 * The resources are `Any` because they are backend handles; `null` at a slot means there is nothing
 * on the GPU for it. Everything here is given back through [NameplateMaterials.release]. A nameplate
 * without effects carries the shared [NONE].
 */
class NameplatePrograms(
    /** The shader for each material index. */
    val shaders: Array<NameplateShader?>,

    /** The compiled program for each material index. */
    val programs: Array<Any?>,

    /** The uploaded texture for each texture index. */
    val textures: Array<Any?>,

    /** Whether the nameplate's effects draw on the GPU. */
    val gpu: Boolean,
) {
    fun shader(material: Int): NameplateShader? = shaders.getOrNull(material)

    fun program(material: Int): Any? = programs.getOrNull(material)

    fun texture(index: Int): Any? = textures.getOrNull(index)

    /**
     * NONE's arrays are empty, so releasing it changes nothing, and one instance serves every
     * nameplate without effects.
     */
    companion object {
        /** The value a nameplate without shaders carries instead of allocating one. */
        val NONE = NameplatePrograms(emptyArray(), emptyArray(), emptyArray(), gpu = false)
    }
}
