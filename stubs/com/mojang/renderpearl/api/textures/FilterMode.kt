// Stand-in for the game's texture filter (renderpearl; host library, not rebuilt).
package com.mojang.renderpearl.api.textures

enum class FilterMode { NEAREST, LINEAR }
