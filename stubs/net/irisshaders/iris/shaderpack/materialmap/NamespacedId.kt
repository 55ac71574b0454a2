// Stand-in for Iris's namespaced id (an outside mod, not served).
package net.irisshaders.iris.shaderpack.materialmap

data class NamespacedId(val namespace: String, val name: String) {
    override fun toString(): String = "$namespace:$name"
}
