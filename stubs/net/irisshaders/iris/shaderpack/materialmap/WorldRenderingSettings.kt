// Stand-in for Iris's world rendering settings (an outside mod, not served): whether chunks need a rebuild.
package net.irisshaders.iris.shaderpack.materialmap

class WorldRenderingSettings {
    private var reloadRequired = false

    fun isReloadRequired(): Boolean = reloadRequired
    fun setReloadRequired(required: Boolean) {
        reloadRequired = required
    }

    companion object {
        @JvmField
        val INSTANCE = WorldRenderingSettings()
    }
}
