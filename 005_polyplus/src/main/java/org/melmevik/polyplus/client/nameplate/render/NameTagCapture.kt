/*
 * Sits between a text submit and its drawing. The text's mode, pose, position, string, colors and
 * light are reported to `NameTags`, and `NameTags` decides whether the colors change. When they
 * do, a new `Submit` is built that keeps the original pose, mode, light, position, string, shadow
 * and outline but uses the rewritten fill and background.
 */
package org.melmevik.polyplus.client.nameplate.render

import kotlin.jvm.JvmStatic
import net.minecraft.client.gui.Font
import net.minecraft.client.renderer.feature.TextFeatureRenderer.Content.Text
import net.minecraft.client.renderer.feature.TextFeatureRenderer.Submit

/**
 * Hooks nameplate text submits so [NameTags] can record them and, when it asks to, swap in a
 * recolored copy of the text.
 */
internal object NameTagCapture {

    /**
     * Hands a text [Submit] to [NameTags.observe] and returns either the original submit or a
     * copy whose text uses [NameTags]'s rewritten fill and background colors. Non-text submits
     * pass through unchanged.
     */
    @JvmStatic
    fun observe(submit: Submit): Submit {
        val content = submit.content() as? Text ?: return submit
        // Only `SEE_THROUGH` counts as see-through; every other display mode reports false.
        val seeThrough = submit.displayMode() == Font.DisplayMode.SEE_THROUGH
        val changed = NameTags.observe(
            seeThrough,
            submit.pose(),
            content.x(), content.y(),
            null,
            content.string(),
            content.color(), content.backgroundColor(),
            submit.lightCoords(),
        )
        // The rewritten colors are read from `NameTags` right after `observe` returns true, so
        // they belong to this submit only when nothing observes in between.
        if (!changed) return submit
        return Submit(
            submit.pose(),
            submit.displayMode(),
            submit.lightCoords(),
            Text(
                content.x(), content.y(), content.string(), content.dropShadow(),
                NameTags.getRewrittenColor(), NameTags.getRewrittenBackground(),
                content.outlineColor(),
            ),
        )
    }

}
