// Stand-in for Minecraft's registry key (host class, not rebuilt): the registry and the entry's id.
package net.minecraft.resources

data class ResourceKey<T>(val registry: Identifier, val identifier: Identifier) {
    fun registry(): Identifier = registry

    fun identifier(): Identifier = identifier

    /** Intermediary name of [identifier]. */
    fun method_29177(): Identifier = identifier()

    override fun toString(): String = "ResourceKey[$registry / $identifier]"

    companion object {
        private val ROOT = Identifier.fromNamespaceAndPath("minecraft", "root")

        @JvmStatic
        fun <T> create(registryKey: ResourceKey<out net.minecraft.core.Registry<T>>, id: Identifier): ResourceKey<T> =
            ResourceKey(registryKey.identifier, id)

        @JvmStatic
        fun <T> createRegistryKey(id: Identifier): ResourceKey<net.minecraft.core.Registry<T>> = ResourceKey(ROOT, id)
    }
}
