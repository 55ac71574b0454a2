// Stand-in for Minecraft's text display render state (host class, not rebuilt): the frame's text state of
// a text display and its laid-out lines.
package net.minecraft.client.renderer.entity.state

import net.minecraft.world.entity.Display

open class TextDisplayRenderState : EntityRenderState() {
    @JvmField var textRenderState: Display.TextDisplay.TextRenderState? = null
    @JvmField var cachedInfo: Display.TextDisplay.CachedInfo? = null

    /** Intermediary names of [textRenderState] and [cachedInfo]. */
    var field_53588: Display.TextDisplay.TextRenderState? get() = textRenderState; set(value) { textRenderState = value }
    var field_53589: Display.TextDisplay.CachedInfo? get() = cachedInfo; set(value) { cachedInfo = value }
}
