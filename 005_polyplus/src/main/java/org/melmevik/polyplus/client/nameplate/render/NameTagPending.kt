/*
 * Holds one nameplate submit's inputs and drawing state until it is used. The tag, draw list,
 * layout and matrix are created once per instance and reused. The other fields are set for each
 * submit, and `release` clears the references and flags so the instance can take another submit
 * without holding on to the old collector or text.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.minecraft.client.gui.Font
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix4f

/**
 * One pending nameplate: the submitted text and its placement, plus the draw tag, draw list and
 * layout kept on the instance across uses.
 *
 * At most one of [component] / [sequence] is expected to be set; [text] resolves whichever is.
 */
internal class NameTagPending {
    val tag: NameplateDrawTag = NameplateDrawTag()
    val list: NameplateDrawList = NameplateDrawList()
    val layout: NameTagLayout = NameTagLayout()
    val matrix: Matrix4f = Matrix4f()

    var collector: SubmitNodeCollector? = null
    var component: Component? = null
    var sequence: FormattedCharSequence? = null
    var x: Float = 0f
    var y: Float = 0f
    var color: Int = 0
    var light: Int = 0
    var dy: Float = 0f
    var textColor: Int = 0
    var shadow: Boolean = false
    var display: Boolean = false
    var hidden: Boolean = false
    var drawn: Boolean = false
    var yields: Boolean = false
    var orderEnd: Int = -1
    var textX: Float = 0f
    var textY: Float = 0f
    var mode: Font.DisplayMode = Font.DisplayMode.NORMAL

    /** The text to lay out: [sequence] if set, else [component]'s visual order text. */
    fun text(): FormattedCharSequence? {
        // When both are set, `sequence` takes precedence over `component`.
        return sequence ?: component?.visualOrderText
    }
    /** Clears the per-submit references and flags, keeping the tag, draw list and layout. */
    fun release() {
        // The position, colors, light, `dy`, `orderEnd`, text offsets and mode are left as they
        // were, so the next user has to set them again.
        collector = null
        component = null
        sequence = null
        display = false
        hidden = false
        drawn = false
        yields = false
        // These calls clear the equip and signals values held on the reused tag.
        tag.setEquip(null)
        tag.setSignals(null)
    }
}
