// Stand-in for Minecraft's resource identifier (host class, not rebuilt): a namespace and a path.
package net.minecraft.resources

data class Identifier(val namespace: String, val path: String) {
    /** "namespace:path", or a path alone in the minecraft namespace (the legacy constructor). */
    constructor(id: String) : this(id.substringBefore(':', "minecraft"), id.substringAfter(':'))

    override fun toString(): String = "$namespace:$path"

    /** This id with [suffix] appended to its path. */
    fun withSuffix(suffix: String): Identifier = Identifier(namespace, path + suffix)

    companion object {
        @JvmStatic
        fun fromNamespaceAndPath(namespace: String, path: String): Identifier = Identifier(namespace, path)

        /** Intermediary name of [fromNamespaceAndPath]. */
        @JvmStatic
        fun method_60655(namespace: String, path: String): Identifier = fromNamespaceAndPath(namespace, path)
    }
}
