// Stand-in for Iris's holder of a pipeline's storage buffers (an outside mod, not served): the buffers
// alive in the game and the binding of this holder's ones.
package net.irisshaders.iris.gl.buffer

class ShaderStorageBufferHolder {
    private val buffers = ArrayList<ShaderStorageBuffer>()
    var bound = false
        private set

    fun setupBuffers() {
        bound = true
    }

    companion object {
        @JvmField
        val ACTIVE_BUFFERS: MutableList<ShaderStorageBuffer> = ArrayList()
    }
}
