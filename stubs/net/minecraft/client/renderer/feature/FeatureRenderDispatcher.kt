// Stand-in for Minecraft's feature render dispatcher (host class, not rebuilt; no GPU here): prepares a
// frame from the submitted nodes and draws all of it into a render pass, which here draws nothing; the
// world's frame ends with its features drawn.
package net.minecraft.client.renderer.feature

import com.mojang.blaze3d.systems.RenderPass
import net.minecraft.client.renderer.SubmitNodeStorage

class FeatureRenderDispatcher {
    class Frame(val storage: SubmitNodeStorage) : AutoCloseable {
        override fun close() = storage.submitted.clear()
    }

    fun prepareFrame(storage: SubmitNodeStorage): Frame = Frame(storage)

    /** Draws the features submitted for the frame, under its intermediary name, where the frame's end is hooked (no GPU: nothing to draw). */
    fun method_71105() {}

    fun renderAllFeatures() = method_71105()

    companion object {
        @JvmStatic
        fun renderAllFeatures(pass: RenderPass, frame: Frame) {}
    }
}
