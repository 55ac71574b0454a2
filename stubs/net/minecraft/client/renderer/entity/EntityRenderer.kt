// Stand-in for Minecraft's entity renderer (host class, not rebuilt; no renderer): the name tag it shows
// over an entity, its name, and how it draws that tag.
package net.minecraft.client.renderer.entity

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity

abstract class EntityRenderer {
    open fun getNameTag(entity: Entity): Component? = entity.getName()

    /** Intermediary name of [getNameTag]. */
    fun method_62426(entity: Entity): Component? = getNameTag(entity)

    /**
     * Draws [text] centred as the name tag of the entity of [state] into [buffers] (the game's renderNameTag,
     * under its intermediary name, which the name tag hooks wrap): faint through walls on the text background,
     * then in full in front.
     */
    open fun method_3926(state: EntityRenderState, text: Component, poseStack: PoseStack, buffers: MultiBufferSource, light: Int) {
        val minecraft = Minecraft.getInstance()
        val font = minecraft.font
        val pose = poseStack.last().pose()
        val x = -font.width(text) / 2f
        val background = (minecraft.options.getBackgroundOpacity(0.25f) * 255).toInt() shl 24
        font.method_27522(text, x, 0f, FAINT_WHITE, false, pose, buffers, Font.DisplayMode.SEE_THROUGH, background, light)
        font.method_27522(text, x, 0f, -1, false, pose, buffers, Font.DisplayMode.NORMAL, 0, light)
    }

    fun renderNameTag(state: EntityRenderState, text: Component, poseStack: PoseStack, buffers: MultiBufferSource, light: Int) =
        method_3926(state, text, poseStack, buffers, light)

    private companion object {
        /** White at an eighth of full alpha: how a name tag shows through walls. */
        const val FAINT_WHITE = 0x20FFFFFF
    }
}
