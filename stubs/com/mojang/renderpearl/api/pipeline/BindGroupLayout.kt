// Stand-in for the game's bind group layout (renderpearl; host library, not rebuilt): a named set
// of resources a shader binds, each a uniform of a kind.
package com.mojang.renderpearl.api.pipeline

data class BindGroupLayout(val name: String, val uniforms: Map<String, UniformType> = emptyMap()) {
    class Builder {
        private val uniforms = LinkedHashMap<String, UniformType>()

        fun withUniform(name: String, type: UniformType) = apply { uniforms[name] = type }

        fun build(): BindGroupLayout = BindGroupLayout(uniforms.keys.joinToString(","), LinkedHashMap(uniforms))
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
