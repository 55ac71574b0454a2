package org.melmevik.polyplus.client.nameplate.material

/**
 * A named uniform: whether it holds ints, its starting word and its element count.
 */
class NameplateLooseUniform(
    val name: String,
    val ints: Boolean,
    val word: Int,
    val count: Int,
)
