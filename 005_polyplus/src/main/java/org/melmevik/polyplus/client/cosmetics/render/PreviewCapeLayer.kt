/*
 * Wraps the vanilla cape layer so that capes are drawn only in the direct cosmetics preview.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_10055
import net.minecraft.class_10201
import net.minecraft.class_11659
import net.minecraft.class_3883
import net.minecraft.class_4587
import net.minecraft.class_5599
import net.minecraft.class_591
import net.minecraft.class_972

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewRenderer

/** Vanilla cape layer that only renders in the direct cosmetics preview. */
class PreviewCapeLayer(parent: class_3883<class_10055, class_591>, models: class_5599, equipment: class_10201) :
    class_972(parent, models, equipment) {
    override fun method_4177(
        pose: class_4587,
        collector: class_11659,
        light: Int,
        state: class_10055,
        yRot: Float,
        xRot: Float,
    ) {
        // Outside the direct preview the call does nothing, so players drawn anywhere else get no
        // cape from this layer.
        if (PlayerPreviewRenderer.isDirectPreview()) {
            super.method_4177(pose, collector, light, state, yRot, xRot)
        }
    }
}
