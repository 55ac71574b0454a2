// Stand-in for the game's bind group layout (renderpearl; host library, not rebuilt): a named set
// of resources a shader binds.
package com.mojang.renderpearl.api.pipeline

data class BindGroupLayout(val name: String)
