package org.melmevik.polyplus.client.gui

import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.oneconfig.internal.ui.compose.BlazeRenderer
import org.melmevik.oneconfig.internal.ui.compose.GlyphAtlas

/**
 * Draws Compose canvas calls immediately into the supplied [class_332] through a [BlazeRenderer],
 * then uploads any changed glyphs.
 */
internal class InlineCanvas(textureName: String) {

    fun draw(ctx: class_332, block: (PolyCanvas) -> Unit): Boolean {
        // A new renderer is made for every draw, so nothing is kept between frames.
        val renderer = BlazeRenderer(class_310.method_1551().method_22683().method_4495())
        block(PolyCanvas(renderer))
        // Queued operations are replayed in order only after the whole block has run, and glyphs
        // are uploaded after that.
        for (op in renderer.finish()) op(ctx)
        GlyphAtlas.uploadDirty()
        return true
    }
}
