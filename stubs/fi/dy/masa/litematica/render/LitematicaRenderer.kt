// Stand-in for Litematica's renderer (another mod, not served): the one renderer of schematics, whose
// world renderer it makes the first time it is asked for one. The stand-in host draws no world, so the
// world renderer draws nothing.
package fi.dy.masa.litematica.render

class LitematicaRenderer private constructor() {
    private var worldRenderer: WorldRendererSchematic? = null

    fun getWorldRenderer(): WorldRendererSchematic = worldRenderer ?: WorldRendererSchematic().also { worldRenderer = it }

    /** Litematica's world renderer for schematics. */
    class WorldRendererSchematic

    companion object {
        private val instance = LitematicaRenderer()

        @JvmStatic
        fun getInstance(): LitematicaRenderer = instance
    }
}
