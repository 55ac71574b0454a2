// Stand-in for Minecraft's resource identifier (host class, not rebuilt): a namespace and a path.
package net.minecraft.resources

data class Identifier(val namespace: String, val path: String) {
    /** "namespace:path", or a path alone in the minecraft namespace (the legacy constructor). */
    constructor(id: String) : this(id.substringBefore(':', "minecraft"), id.substringAfter(':'))

    override fun toString(): String = "$namespace:$path"

    /** This id with [suffix] appended to its path. */
    fun withSuffix(suffix: String): Identifier = Identifier(namespace, path + suffix)

    /** The translation key of this id under [prefix]: "prefix.namespace.path". */
    fun toLanguageKey(prefix: String): String = "$prefix.$namespace.$path"

    /** Intermediary names of the namespace and path getters. */
    fun method_12836(): String = namespace
    fun method_12832(): String = path

    companion object {
        @JvmStatic
        fun fromNamespaceAndPath(namespace: String, path: String): Identifier = Identifier(namespace, path)

        @JvmStatic
        fun withDefaultNamespace(path: String): Identifier = Identifier("minecraft", path)

        /** "namespace:path" (minecraft when no namespace), or null when either part has characters ids may not hold. */
        @JvmStatic
        fun tryParse(id: String): Identifier? {
            val parsed = Identifier(id)
            val namespaceOk = parsed.namespace.isNotEmpty() && parsed.namespace.all { it in 'a'..'z' || it in '0'..'9' || it in "_.-" }
            val pathOk = parsed.path.all { it in 'a'..'z' || it in '0'..'9' || it in "_.-/" }
            return if (namespaceOk && pathOk) parsed else null
        }

        /** Intermediary name of [tryParse]. */
        @JvmStatic
        fun method_12829(id: String): Identifier? = tryParse(id)

        /** Intermediary name of [fromNamespaceAndPath]. */
        @JvmStatic
        fun method_60655(namespace: String, path: String): Identifier = fromNamespaceAndPath(namespace, path)
    }
}
