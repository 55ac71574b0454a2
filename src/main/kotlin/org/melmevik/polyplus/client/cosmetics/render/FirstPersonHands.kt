/*
 * Renders the cosmetic worn in each hand slot onto the first-person arm. render first runs the pet
 * hook, then prepare checks the view, visibility, equipment and texture. prepare then tracks a
 * wearer whose id is derived per hand from the player's wearer id, places the origin and has the
 * scene add the arm. The returned Hand carries what render needs to emit that row into a buffer
 * chosen by the texture's translucency.
 */
package org.melmevik.polyplus.client.cosmetics.render

import kotlin.jvm.JvmStatic

import net.minecraft.class_1657
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_4608
import net.minecraft.class_630

import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.bedrock.render.BedrockAttachedModelRenderer
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.pets.PetRenderHook

/** Draws cosmetics over the first person player's visible hands and arms. */
object FirstPersonHands {

    /**
     * Everything emit needs from prepare: the scene, the frame the row was added in, the row index
     * and the texture.
     */
    private class Hand(val scene: CosmeticScene, val frame: Int, val row: Int, val texture: class_2960)

    /** Whether [wearer] is one of [owner]'s two hand wearers. */
    internal fun owns(owner: Long, wearer: Long): Boolean =
        wearer == wearerId(owner, true) || wearer == wearerId(owner, false)

    /** Breaks the rings of both hand wearers. */
    internal fun breakRings(owner: Long) {
        CosmeticWearers.breakRings(wearerId(owner, true))
        CosmeticWearers.breakRings(wearerId(owner, false))
    }

    /** The wearer id of [owner]'s right or left hand. */
    private fun wearerId(owner: Long, right: Boolean): Long =
        owner xor (if (right) RIGHT_HAND else LEFT_HAND)

    /** Scratch origin for the hand's scene. */
    private val root = FloatArray(12)

    /**
     * Events are sampled once per CosmeticWearers.frame and reused, so both hands drawn in one
     * frame get the same value; -1 forces a sample on the first call.
     */
    private var eventsFrame = -1
    private var events = 0

    private fun prepare(arm: class_630, right: Boolean): Hand? {
        val mc = class_310.method_1551()
        val player = mc.field_1724 ?: return null
        if (!FirstPersonView.ownEyes()) return null
        val slot = if (right) BodySlot.RightHand else BodySlot.LeftHand
        if (!PolyPlusCosmeticsConfig.isVisible(slot, player.method_5667())) return null
        val cosmetic = (player as? PlayerCosmeticsAccess)
            ?.`polyplus$cosmeticEquipment`()?.get(slot)?.cosmetic ?: return null
        // An empty scene or an unregistered texture leaves nothing to draw, so no wearer is
        // tracked.
        if (cosmetic.scene.isEmpty || !RemoteTextures.isRegistered(cosmetic.texture)) return null
        CosmeticWearers.begin()
        val wearer = CosmeticWearers.track(wearerId(CosmeticWearers.wearerId(player.method_5667()), right),
            entityId(player), 0.0, false)
        wearer.firstPerson = true
        wearer.hand = true
        val partialTick = FirstPersonEffects.partialTick(mc)
        FirstPersonEffects.place(player, partialTick, root)
        val signals = PlayerSignals.sample(player, partialTick)
        if (eventsFrame != CosmeticWearers.frame) {
            eventsFrame = CosmeticWearers.frame
            events = signals.events(3)
        }
        // The partial tick is added to age(player), so the value passed to addArm also moves
        // between ticks.
        val row = cosmetic.scene.addArm(wearer, arm, right, signals, events, age(player) + partialTick, root)
        // A negative row means addArm added nothing, so render draws nothing.
        if (row < 0) return null
        return Hand(cosmetic.scene, CosmeticWearers.frame, row,
            CosmeticRenderer.texture(wearer, cosmetic, player.method_5667()))
    }

    /** The player's entity id. */
    private fun entityId(player: class_1657): Int = player.method_5628()

    private fun age(player: class_1657): Float = player.field_6012.toFloat()

    @JvmStatic
    fun render(
        poseStack: class_4587,
        buffers: class_4597,
        light: Int,
        arm: class_630,
        right: Boolean,
    ) {
        // The pet draws before, and regardless of, the hand cosmetic.
        PetRenderHook.renderFirstPerson(poseStack, buffers, light, arm, right)
        val hand = prepare(arm, right) ?: return
        val buffer = buffers.getBuffer(
            BedrockAttachedModelRenderer.renderType(hand.texture, RemoteTextures.isTranslucent(hand.texture)),
        )
        hand.scene.emit(hand.frame, hand.row, poseStack.method_23760(), buffer, light,
            class_4608.field_21444, -1)
    }

    // Mixed into the owner id to give each hand its own wearer id.
    private const val RIGHT_HAND = 7640891576956012808L

    /**
     * Distinct from RIGHT_HAND, so xoring the same owner id gives the two hands different wearer
     * ids, and owns can test a wearer by recomputing both.
     */
    private const val LEFT_HAND = -4942790177534073029L
}
