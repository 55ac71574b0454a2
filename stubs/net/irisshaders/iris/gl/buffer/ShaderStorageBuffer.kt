// Stand-in for Iris's shader storage buffer (an outside mod, not served): its GL name.
package net.irisshaders.iris.gl.buffer

class ShaderStorageBuffer(val id: Int) {
    private var destroyed = false

    private fun destroy() {
        destroyed = true
    }
}
