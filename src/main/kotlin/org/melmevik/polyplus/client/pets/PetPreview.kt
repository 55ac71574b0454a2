/*
 * Draws a pet in player previews, either seated on the owner's shoulder or standing beside the
 * player. render resolves the current asset and scene and poses the shared root: shoulder pets go
 * through seat and the reused PetOwner, while ground pets are rooted at the origin and shifted
 * sideways by their measured reach. frame turns that root into a PetScene.Preview, texture reuses
 * or rebuilds a cached paint, and the preview is emitted between a push and pop of the pose stack.
 * root, probe, owner and eye are shared scratch state, so one render must finish before the next
 * starts.
 */
package org.melmevik.polyplus.client.pets

import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import kotlin.math.max
import net.minecraft.class_1306
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_4608
import org.joml.Matrix4f
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.render.CosmeticEffects
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The last paint built for an asset, together with the inputs it was built from.
 */
private class Painted {
    /**
     * Compared by reference with the map from CosmeticColors, so a new map object forces a repaint
     * even if its contents are equal.
     */
    var colors: Map<String, Int>? = null
    /**
     * The start values need not mismatch anything: paint starts null, which already forces the
     * first build.
     */
    var generation = -1
    var colorway = Int.MIN_VALUE
    var paint: PetPaint? = null
}

/**
 * Draws pets in player previews, beside the player or seated on a shoulder.
 */
object PetPreview {

    /** Half-width of the player body. */
    private const val PLAYER_HALF_WIDTH = 0.5f

    /** Gap between the player body and the pet's reach. */
    private const val SIDE_GAP = 0.2f

    /** Fallback side offset. */
    private const val FALLBACK_SIDE = -1f

    /** Yaw facing the camera. */
    private const val FACING_CAMERA = 3.1415927f

    /** Yaw step of the fan sampled when measuring a pet's span. */
    private const val PAIR_TURN = 0.4f

    /**
     * Extra width added in pairFit to the player and pet span, so the fitted pair keeps some room
     * at the edges.
     */
    private const val PAIR_MARGIN = 0.5f

    /** Packed full block and sky light. */
    private const val FULL_BRIGHT = 0xF000F0

    /**
     * The scratch root that seating and framing write into.
     */
    private val root = FloatArray(12)

    /** The throwaway root framed into when measuring a body. */
    private val probe = FloatArray(12)

    /**
     * Only successful measurements are stored, so an asset that fails to measure is measured again
     * on every call. Weak keys let an entry go once its asset is no longer referenced.
     */
    private val extents = WeakHashMap<PetAsset, PetExtent>()

    /**
     * Reused for every shoulder pet; seat overwrites all of its pose fields before the anchor is
     * computed.
     */
    private val owner = PetOwner()

    /**
     * The last paint per asset, rebuilt when its inputs change or it expires.
     */
    private val painted = WeakHashMap<PetAsset, Painted>()

    /**
     * The local player's colours for [asset].
     */
    private fun colors(asset: PetAsset): Map<String, Int> =
        CosmeticColors.get(ClientPlatform.localPlayerUuid(), asset.id, true).orEmpty()

    /**
     * The texture to draw [asset] with this frame, repainting when the colours, paint generation or
     * colorway changed or the paint expired; null when there is no paint.
     */
    private fun texture(asset: PetAsset, preview: PetScene.Preview, colors: Map<String, Int>): class_2960? {
        // A negative preview colorway means none is chosen, so the asset's own is used: -1 becomes
        // asset.colorway, while 2 stays 2.
        val colorway = preview.colorway().takeIf { it >= 0 } ?: asset.colorway
        val last = painted.getOrPut(asset) { Painted() }
        val now = System.nanoTime()
        val held = last.paint
        // The colour check is by reference; the other checks compare the inputs the held paint was
        // built from.
        if (held == null || held.expired(now) || last.colors !== colors
            || last.generation != asset.paintGeneration || last.colorway != colorway
        ) {
            last.colors = colors
            last.generation = asset.paintGeneration
            last.colorway = colorway
            // A null result is stored too, so the next frame tries again because held is null.
            last.paint = asset.paint(colorway, colors, now)
        }
        val paint = last.paint ?: return null
        paint.drawnFrame = PetFrames.frame
        return paint.texture
    }

    /**
     * Poses the shared [root] on the owner's shoulder for a shoulder pet at this pose.
     * Returns false for any other pet.
     */
    private fun seat(
        asset: PetAsset, yawDegrees: Float, leftHanded: Boolean, limbSwing: Float, limbAmount: Float,
    ): Boolean {
        // Leaves root untouched for other pets, so render must root them itself.
        if (asset.archetype != PetArchetype.Shoulder) return false
        owner.renderBodyYaw = yawDegrees
        owner.renderHeadYaw = yawDegrees
        owner.renderPitch = 0f
        owner.limbSwing = limbSwing
        // Only the upper end is clamped: 1.7 becomes 1, 0.3 stays 0.3.
        owner.limbAmount = minOf(limbAmount, 1f)
        owner.leftHanded = leftHanded
        owner.signals = PreviewTryOn.previewSignals()
        val anchor = PetPose.shoulderAnchor(asset.anchor, owner)
        // Writes the seated pose into the shared root with no extra offset. frame reads it next.
        PetPose.shoulder(root, owner, anchor, 0f, 0f, 0f, asset.scale)
        return true
    }

    /**
     * Frames one body from the posed [root], against the try-on signals, with the pet's equip
     * events merged in.
     */
    private fun frame(
        scene: PetScene, asset: PetAsset, colors: Map<String, Int>, eye: Matrix4f,
    ): PetScene.Preview? {
        val signals = PreviewTryOn.previewSignals()
        // A bitwise or, so an event set in either the signals or this pet's equip events reaches
        // the scene.
        val events = signals.events(2) or PreviewTryOn.equipEvents(asset.id)
        return scene.framePreview(
            root, asset.archetype, signals, events, signals.flag(15),
            colors, eye,
        )
    }

    /**
     * The view matrix for a body shifted [side] blocks.
     */
    private val eye = Matrix4f()
    /**
     * Always returns the same matrix, so the result must be used before the next call overwrites
     * it.
     */
    private fun eye(pose: Matrix4f, side: Float): Matrix4f =
        eye.set(pose).translate(side, 0f, 0f)

    /**
     * A pet's measured extent, cached per asset; null when it has no scene or cannot be framed.
     */
    fun extent(pet: PetAsset): PetExtent? {
        // Cached by the current asset, so a replaced asset is measured separately.
        val asset = PetAssets.current(pet)
        extents[asset]?.let { return it }
        val scene = asset.scene() ?: return null
        // Uses probe rather than root because render calls this through side after it has already
        // rooted the pet in root. Framing into root here would overwrite that pose.
        PetScene.root(probe, 0f, 0f, 0f, 0f, asset.scale)
        // Measured against the try-on signals.
        val signals = PreviewTryOn.previewSignals()
        // Measured at yaw 0 with no events, the flag false and no view matrix.
        val preview = scene.framePreview(probe, asset.archetype, signals, 0, false, colors(asset), null) ?: return null
        return scene.extent(preview)?.also { extents[asset] = it }
    }

    /**
     * The side offset at a facing: the pet's reach plus the player's half-width and the gap,
     * falling back to [FALLBACK_SIDE] when unmeasured.
     */
    private fun side(asset: PetAsset, yawRadians: Float): Float {
        // An unmeasured pet falls back to a fixed offset of one block to the left.
        val extent = extent(asset) ?: return FALLBACK_SIDE
        val backPitch = extent.reach(yawRadians, 1f, 0f)
        // Negated to put the pet on the negative x side. For example, a reach of 0.3 gives -(0.5 +
        // 0.2 + 0.3) = -1.0.
        return -(PLAYER_HALF_WIDTH + SIDE_GAP + backPitch)
    }

    /**
     * How far a ground pet reaches out, taking the widest span over a small [PAIR_TURN] fan around
     * facing the camera. 0 for a shoulder pet, an unmeasured pet, or no pet.
     */
    private fun pairFar(pet: PetAsset?): Float {
        val asset = pet?.let { PetAssets.current(it) } ?: return 0f
        if (asset.archetype == PetArchetype.Shoulder) return 0f
        val extent = extent(asset) ?: return 0f
        var span = 0f
        // Samples three yaws, π − 0.4, π and π + 0.4, and keeps the widest span, where the span is
        // the reach on one side plus the reach on the other.
        for (step in -1..1) {
            val yaw = FACING_CAMERA + step * PAIR_TURN
            span = max(span, extent.reach(yaw, 1f, 0f) + extent.reach(yaw, -1f, 0f))
        }
        // For example, reaches of 0.3 and 0.4 give a span of 0.7, so far = 0.5 + 0.2 + 0.7 = 1.4.
        return PLAYER_HALF_WIDTH + SIDE_GAP + span
    }

    /**
     * Half of how far the pet reaches beyond the player's half-width, never negative.
     */
    @JvmStatic
    fun pairShift(pet: PetAsset?): Float = maxOf(0f, pairFar(pet) - PLAYER_HALF_WIDTH) / 2f

    /**
     * The scale, at most 1, that fits the player and pet into [width].
     */
    @JvmStatic
    fun pairFit(pet: PetAsset?, width: Float): Float {
        val far = pairFar(pet)
        // A result of 0 here means there is no ground pet to fit, so the player keeps full scale.
        if (far <= 0f) return 1f // nothing to fit
        // With far = 1.4 and width = 2, the scale is 2 / (1.4 + 0.5 + 0.5) ≈ 0.83. With width = 3
        // the ratio is 1.25, which is capped at 1.
        return minOf(1f, width / (far + PLAYER_HALF_WIDTH + PAIR_MARGIN))
    }

    /**
     * The pet this slot renders for a [PlayerPreviewSource]: the override's pet, or the local
     * player's equipped one.
     */
    @JvmStatic
    fun equipped(source: PlayerPreviewSource): PetAsset? = when (source) {
        is PlayerPreviewSource.Override -> source.pet
        // Reads the local player's pet slot; an empty slot yields null.
        PlayerPreviewSource.LocalLive ->
            CosmeticCatalog.localEquipped().equipped[BodySlot.Pet]?.let { PetAssets.get(it) }
    }

    /**
     * Draws the equipped pet, or nothing if it wears none.
     */
    @JvmStatic
    fun renderEquipped(source: PlayerPreviewSource, poseStack: class_4587, buffers: class_4597, yawDegrees: Float) {
        val asset = equipped(source) ?: return
        // Only the local player's main-hand setting decides the shoulder side.
        val leftHanded = source == PlayerPreviewSource.LocalLive &&
            class_310.method_1551().field_1690.method_42552().method_41753() == class_1306.field_6182
        // Equipped previews are drawn standing still, with no limb swing.
        render(asset, poseStack, buffers, yawDegrees, leftHanded, 0f, 0f)
    }

    /**
     * Draws [pet] beside the player, or seated on its shoulder, at the given pose and animation.
     */
    @JvmStatic
    fun render(
        pet: PetAsset,
        poseStack: class_4587,
        buffers: class_4597,
        yawDegrees: Float,
        leftHanded: Boolean,
        limbSwing: Float,
        limbAmount: Float,
    ) {
        val asset = PetAssets.current(pet)
        val scene = asset.scene() ?: return
        // Also poses root as a side effect when the pet is a shoulder pet.
        val seated = seat(asset, yawDegrees, leftHanded, limbSwing, limbAmount)
        // A ground pet frames from the origin and takes its side from its measured footprint.
        val yaw = Math.toRadians(yawDegrees.toDouble()).toFloat()
        if (!seated) PetScene.root(root, 0f, 0f, 0f, yaw, asset.scale)
        // A shoulder pet stays at its anchor.
        val side = if (seated) 0f else side(asset, yaw)

        val colors = colors(asset)
        // The top pose's matrix; eye copies it, so the stack itself is not changed.
        val view = poseStack.method_23760().method_23761()
        // Returning here, before the push, keeps the pose stack balanced.
        val preview = frame(scene, asset, colors, eye(view, side)) ?: return
        val texture = texture(asset, preview, colors) ?: return

        poseStack.method_22903()
        // Applies the same side shift that eye gave the view matrix, so the emitted geometry
        // matches what was framed.
        poseStack.method_46416(side, 0f, 0f)
        val last = poseStack.method_23760()
        val buffer = buffers.getBuffer(PetRenderHook.renderType(texture))
        preview.emit(last, buffer, FULL_BRIGHT, class_4608.field_21444)
        asset.glowTexture?.let { glow ->
            val lit = poseStack.method_23760()
            val lightBuffer = buffers.getBuffer(PetRenderHook.glowType(glow))
            preview.emit(lit, lightBuffer, FULL_BRIGHT, class_4608.field_21444)
        }
        if (scene.hasEffects) CosmeticEffects.drawPreview(preview, preview.model, poseStack, buffers)
        // Pops the push above; every path after the push reaches this line.
        poseStack.method_22909()
    }
}
