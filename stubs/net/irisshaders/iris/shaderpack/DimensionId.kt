// Stand-in for Iris's dimension ids (an outside mod, not served).
package net.irisshaders.iris.shaderpack

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId

object DimensionId {
    @JvmField
    val OVERWORLD = NamespacedId("minecraft", "overworld")
}
