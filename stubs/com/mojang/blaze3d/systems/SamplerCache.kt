// Stand-in for blaze3d's sampler cache (host class, not rebuilt; no GPU here): one sampler per filter
// and wrap mode.
package com.mojang.blaze3d.systems

import com.mojang.renderpearl.api.textures.FilterMode

class SamplerCache {
    private val repeat = HashMap<FilterMode, Sampler>()

    fun getRepeat(filter: FilterMode): Sampler = repeat.getOrPut(filter) { Sampler(filter, true) }

    data class Sampler(val filter: FilterMode, val repeat: Boolean)
}
