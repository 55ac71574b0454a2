// Stand-in for the game's uniform kinds (renderpearl; host library, not rebuilt).
package com.mojang.renderpearl.api.pipeline

enum class UniformType { UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER }
