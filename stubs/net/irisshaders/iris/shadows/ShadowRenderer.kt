// Stand-in for Iris's shadow renderer (an outside mod, not served; no renderer): the shadow pass's model-view
// matrix and whether the pass is running.
package net.irisshaders.iris.shadows

import org.joml.Matrix4f

object ShadowRenderer {
    @JvmField
    var MODELVIEW: Matrix4f = Matrix4f()

    @JvmField
    var ACTIVE = false
}
