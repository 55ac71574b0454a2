// Stand-in for the game's shader stage (renderpearl; host library, not rebuilt): a vertex or a fragment
// shader, and where its source files sit (shaders/<path>.vsh or .fsh).
package com.mojang.renderpearl.api.pipeline

import net.minecraft.resources.FileToIdConverter

enum class ShaderType(private val extension: String) {
    VERTEX(".vsh"), FRAGMENT(".fsh");

    fun idConverter(): FileToIdConverter = FileToIdConverter("shaders", extension)
}
