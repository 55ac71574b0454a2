package org.melmevik.polyplus.client.lobby

import java.nio.ByteBuffer

/**
 * The rounded panels the lobby's post pass treats as glass, collected by the
 * callers and written each frame into the block the shader reads.
 */
internal object LobbyGlass : GlassRegistry {
    private const val MAX_PANELS = 12
    private const val RADIUS_ROWS = 3

    /** Size of the block [write] fills: a header of four floats, then
     *  [MAX_PANELS] centre/half-extent boxes, then [MAX_PANELS] radii. */
    const val BLOCK_BYTES = 16 + MAX_PANELS * 16 + MAX_PANELS * 4

    // Keyed by the caller's object, kept in insertion order.
    private val panels = LinkedHashMap<Any, Panel>()
    /**
     * A key put in both maps is written twice; remove clears it from both.
     */
    private val floating = LinkedHashMap<Any, Panel>()

    /** First value of the block's header. */
    var pageFrost = 0f

    /** Second value of the block's header. */
    var chrome = 0f

    /** Records a panel under [key], replacing any panel already there. */
    override fun put(key: Any, panel: Panel) {
        panels[key] = panel
    }

    /** Same, for a floating panel, which is written ahead of the others. */
    override fun putFloating(key: Any, panel: Panel) {
        floating[key] = panel
    }

    override fun remove(key: Any) {
        panels.remove(key)
        floating.remove(key)
    }

    /** The panels laid out now, floating ones first, in the order [write] takes them. */
    fun laidOut(): List<Panel> = floating.values + panels.values

    /** Writes the block the post pass reads: the two header values and the
     *  panel count, the panel boxes, then their corner radii, each list padded
     *  with zeros up to [MAX_PANELS]. */
    fun write(target: ByteBuffer) {
        // At most 12 panels are shown; past that, the last regular panels are dropped.
        val shown = minOf(floating.size + panels.size, MAX_PANELS)
        // The fourth header float is zero padding, making a 16-byte header.
        target.putFloat(pageFrost).putFloat(chrome).putFloat(shown.toFloat()).putFloat(0f)
        // Floating panels first, so they are the ones kept when the budget is full.
        var written = writeBounds(target, floating.values, 0)
        written = writeBounds(target, panels.values, written)
        // Padding to MAX_PANELS puts the radii at a fixed offset of 208 bytes; the block is 256
        // bytes, and putFloat throws if target has less room left.
        repeat(MAX_PANELS - written) { target.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f) }
        // Radii go in the same order as the boxes, so radius i belongs to box i.
        written = writeRadii(target, floating.values, 0)
        written = writeRadii(target, panels.values, written)
        repeat(MAX_PANELS - written) { target.putFloat(0f) }
    }

    private fun writeBounds(target: ByteBuffer, source: Collection<Panel>, start: Int): Int {
        var written = start
        for (panel in source) {
            if (written >= MAX_PANELS) break
            target.putFloat(panel.centerX).putFloat(panel.centerY)
                .putFloat(panel.halfWidth).putFloat(panel.halfHeight)
            written++
        }
        return written
    }

    private fun writeRadii(target: ByteBuffer, source: Collection<Panel>, start: Int): Int {
        var written = start
        for (panel in source) {
            if (written >= MAX_PANELS) break
            target.putFloat(panel.radius)
            written++
        }
        return written
    }

    internal data class Panel(
        val centerX: Float,
        val centerY: Float,
        val halfWidth: Float,
        val halfHeight: Float,
        val radius: Float,
    )
}
