// Stand-in for Minecraft's player (avatar) renderer (host class, not rebuilt; no renderer): its player
// model (slim or wide arms) and layers, the render state it extracts from a player, the turn it gives
// the pose stack and the first-person arm pass that mods hook. With Not Enough Animations installed, its
// render-state extension is merged into the states and handed the player at the extract's head, as its
// own mixin does. Made, it runs the listed MixinAvatarRenderer's constructor hook, as the merged class does.
package net.minecraft.client.renderer.entity.player

import com.mojang.blaze3d.vertex.PoseStack
import dev.tr7zw.notenoughanimations.access.ExtendedLivingRenderState
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.LivingEntity
import org.joml.Quaternionf
import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalsRenderAccess
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.nameplate.render.NameTagBinding
import org.melmevik.polyplus.client.nameplate.render.NameTagState
import org.melmevik.polyplus.mixin.client.cosmetics.LivingEntityRendererInvoker
import org.melmevik.polyplus.mixin.client.cosmetics.MixinAvatarRenderer
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

open class AvatarRenderer(context: EntityRendererProvider.Context, slim: Boolean) :
    LivingEntityRenderer(), RenderLayerParent<AvatarRenderState, PlayerModel> {
    private val model = PlayerModel(slim)

    init {
        // The hook's casts of its `this` reach this renderer: its layer list and its model.
        val renderer = this
        val merged = object : MixinAvatarRenderer(), LivingEntityRendererInvoker by renderer, RenderLayerParent<AvatarRenderState, PlayerModel> by renderer {}
        MixinHandlers.call(merged, "polyplus\$addEffectLayer", context, slim, CallbackInfo("<init>", false))
    }

    override fun getModel(): PlayerModel = model

    /** A fresh state for a player; like the game's with the mod's render-state fields, it carries a bound emote controller, the frame's signals and its name tag's nameplate. */
    open fun createRenderState(): AvatarRenderState = ModdedState()

    private class ModdedState : AvatarRenderState(), AvatarEmoteRenderAccess, PlayerSignalsRenderAccess, ExtendedLivingRenderState, NameTagState {
        private var emoteController: EmoteController? = null
        private var signals: PlayerSignalRecord? = null
        private var animated: LivingEntity? = null
        private var nameplate: NameTagBinding? = null

        override fun `polyplus$nameTag`(): NameTagBinding? = nameplate

        override fun `polyplus$setNameTag`(binding: NameTagBinding?) {
            nameplate = binding
        }

        override fun setEntity(entity: LivingEntity?) {
            animated = entity
        }

        override fun `polyplus$boundEmoteController`(): EmoteController? = emoteController

        override fun `polyplus$bindEmoteController`(controller: EmoteController?) {
            emoteController = controller
        }

        override fun `polyplus$signals`(): PlayerSignalRecord? = signals

        override fun `polyplus$setSignals`(signals: PlayerSignalRecord?) {
            this.signals = signals
        }
    }

    /** Fills [state] with [player]'s id, place (between its last two ticks) and turn. */
    open fun extractRenderState(player: AbstractClientPlayer, state: AvatarRenderState, partialTicks: Float) {
        if (state is ExtendedLivingRenderState && FabricLoader.getInstance().isModLoaded("notenoughanimations")) state.setEntity(player)
        state.id = player.id
        state.x = player.xo + (player.getX() - player.xo) * partialTicks
        state.y = player.yo + (player.getY() - player.yo) * partialTicks
        state.z = player.zo + (player.getZ() - player.zo) * partialTicks
        state.ageInTicks = player.tickCount + partialTicks
        state.isInvisible = player.isInvisible()
        state.bodyRot = player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * partialTicks
        state.xRot = player.getViewXRot(partialTicks)
    }

    /** Turns the pose stack to the body's facing. */
    open fun setupRotations(state: AvatarRenderState, poseStack: PoseStack, bodyRot: Float, scale: Float) {
        poseStack.mulPose(Quaternionf().rotationY(Math.toRadians(180.0 - bodyRot).toFloat()))
    }

    /** The first-person pass of one arm (the stand-in draws nothing). */
    open fun renderHand(poseStack: PoseStack, bufferSource: MultiBufferSource, light: Int, skin: Identifier, arm: ModelPart, sleeve: Boolean) {}

    /** Intermediary names of [getModel], [extractRenderState], [setupRotations] and [renderHand]. */
    fun method_4038(): PlayerModel = getModel()
    fun method_62604(player: AbstractClientPlayer, state: AvatarRenderState, partialTicks: Float) = extractRenderState(player, state, partialTicks)
    fun method_4212(state: AvatarRenderState, poseStack: PoseStack, bodyRot: Float, scale: Float) = setupRotations(state, poseStack, bodyRot, scale)
    fun method_23205(poseStack: PoseStack, bufferSource: MultiBufferSource, light: Int, skin: Identifier, arm: ModelPart, sleeve: Boolean) =
        renderHand(poseStack, bufferSource, light, skin, arm, sleeve)
}
