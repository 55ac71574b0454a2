// Stand-in for Minecraft's registry key (host class, not rebuilt): the registry and the entry's id.
package net.minecraft.resources

data class ResourceKey<T>(private val registry: Identifier, private val identifier: Identifier) {
    fun registry(): Identifier = registry

    fun identifier(): Identifier = identifier
}
