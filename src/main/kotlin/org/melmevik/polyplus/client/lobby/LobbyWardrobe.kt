/*
 * Keeps the lobby camera and avatar posed while the wardrobe opens and closes, with all state held
 * in this one object. A caller drives [advance] to move the open progress, and [stagePet] to place
 * a pet and record how far it reaches. Each frame, [pose] re-measures the worn cosmetics if the
 * list changed, eases the frame and distance, and returns an aim point. [poseAvatar] and
 * [syncEmote] turn the avatar and play the preview's emote from the same progress and preview, and
 * [reset] clears everything so the next opening starts fresh.
 */
package org.melmevik.polyplus.client.lobby

import java.util.UUID
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan
import net.minecraft.class_12079
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_8685
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewEmote
import org.melmevik.polyplus.client.pets.PetArchetype
import org.melmevik.polyplus.client.pets.PetAssets
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.client.pets.PetPreview

/**
 * Frames the lobby camera on the avatar while the wardrobe is open. The camera distance is
 * fitted to the worn cosmetics, measured from their rest positions, and to any staged pet.
 */
object LobbyWardrobe {

    /** Turn, in degrees, at which the width of the worn silhouette is measured. */
    var restTurn = 0f
    /**
     * Starts as the bare body: with no points the span is 1.0, and the height runs from 0 to
     * BODY_HEIGHT.
     */
    private var extent = Extent(emptyList(), BODY_HEIGHT, 0.0)
    /**
     * Null, so the first [measure] call always runs.
     */
    private var measured: List<AttachedCosmetic>? = null

    /**
     * At this duration, opening from 0 to 1 takes 0.95 seconds of elapsed time.
     */
    private const val OPEN_SECONDS = 0.95
    /**
     * Used as 1 - exp(-elapsed * 5), which gives the same easing at any frame rate. At 1/60 s this
     * is about 0.08 per frame.
     */
    private const val FIT_RATE = 5.0
    /**
     * Adds 10% headroom around the fitted distance before it is clamped.
     */
    private const val FIT_MARGIN = 1.10
    private const val MIN_DISTANCE = 4.6
    private const val MAX_DISTANCE = 11.0
    /**
     * Sway amplitudes are in degrees and are added to the shot's yaw and pitch in [pose].
     */
    private const val SWAY_YAW = 0.5
    private const val SWAY_PITCH = 0.25
    private const val HEAD_FOLLOW = 0.6f
    private const val HEAD_LIMIT = 40f
    private const val HEAD_SWAY = 5f
    private const val BODY_HEIGHT = 1.9
    private const val BODY_SPAN = 1.0
    private const val NECK_HEIGHT = 1.5

    /**
     * [castFade] is 0 until amount reaches 0.12 and 1 from 0.52 onward. At an amount of 0.32 it is
     * 0.5.
     */
    private const val CAST_FADE_START = 0.12
    private const val CAST_FADE_SPAN = 0.40

    /** Horizontal scale applied to the rest positions of animated cosmetics when measuring. */
    private const val ANIMATED_SWEEP = 0.7

    private const val PET_GAP = 0.2

    /** Smootherstep of [progress]. */
    val amount: Double get() = progress * progress * progress * (progress * (progress * 6 - 15) + 10)
    /**
     * An eased, delayed ramp of [amount], clamped to 0..1.
     */
    val castFade: Double get() = ((amount - CAST_FADE_START) / CAST_FADE_SPAN).coerceIn(0.0, 1.0)

    var open = false
    var turn = 0f

    /** How far open the wardrobe is, from 0 (closed) to 1 (open). */
    private var progress = 0.0

    /**
     * Screen region the avatar should fill, as fractions of the screen's width and height.
     */
    var frame = Frame(0.25f, 0.1f, 0.75f, 0.9f)

    /** A look to show on the avatar instead of the player's own, if any. */
    var preview: PlayerPreviewSource.Override? = null

    /** The previewed emote last started by [syncEmote]. */
    private var shownEmote: PreviewEmote? = null

    /** The clip [syncEmote] started, so it can tell its own from anyone else's. */
    private var playedEmote: Emote? = null

    /**
     * Zero means no distance has been fitted yet, so the next [pose] takes the wanted distance at
     * once.
     */
    private var fitted = 0.0

    /** The frame actually drawn, eased toward [frame]. */
    private var settled: Frame? = null

    /**
     * How far the staged pet reaches to the side of the avatar and how high it stands; both
     * zero when no pet is staged.
     */
    private var petReach = 0.0
    /**
     * The pet's top height, which [pose] compares with the cosmetics' top to find the framed
     * height.
     */
    private var petTop = 0.0

    /** Moves [progress] toward open or closed; instantly when reduced motion is on. */
    fun advance(elapsed: Double) {
        // For example, 0.1 s of elapsed time moves progress by about 0.105. With reduced motion,
        // one full step lands on 0 or 1 at once.
        val sweep = if (Motion.reduced) 1.0 else elapsed / OPEN_SECONDS
        progress = (progress + if (open) sweep else -sweep).coerceIn(0.0, 1.0)
    }

    /**
     * Stands the pet beside the avatar while the wardrobe is open, or unstages it otherwise.
     * Shoulder pets are never staged.
     */
    fun stagePet(owner: UUID, pet: Int?, shot: LobbyShot, feet: class_243) {
        // No pet, a closed wardrobe, a shoulder archetype or missing bounds all take the unstage
        // branch below.
        val asset = pet?.let(PetAssets::get)?.takeIf { open && it.archetype != PetArchetype.Shoulder }
        val bounds = asset?.let(PetPreview::extent)
        if (bounds == null) {
            PetManager.unstage(owner)
            petReach = 0.0
            petTop = 0.0
            return
        }

        // Sideways axis of the shot, (-cos yaw, -sin yaw). The pet goes along it and the same
        // vector is used as `right` in [pose].
        val yaw = Math.toRadians(shot.yaw.toDouble())
        val rightX = -cos(yaw).toFloat()
        val rightZ = -sin(yaw).toFloat()
        // The pet faces the same way as the avatar does in [poseAvatar], back toward the camera
        // plus [turn].
        val heading = shot.yaw + 180f + turn

        // Out to one side of the avatar, far enough that the pet's own width stays clear.
        val facing = Math.toRadians(heading.toDouble()).toFloat()
        // The pet's reach back toward the avatar (the negated axis) is added to 0.7, so its near
        // edge keeps a 0.7 gap.
        val gap = 0.7 + bounds.reach(facing, -rightX, -rightZ)
        PetManager.stage(owner, feet.field_1352 + rightX * gap, feet.field_1351, feet.field_1350 + rightZ * gap, heading)
        // Distance from the avatar's centre to the pet's far edge. [pose] uses this as the
        // clearance needed on the pet's side.
        petReach = gap + bounds.reach(facing, rightX, rightZ)
        petTop = bounds.top.toDouble()
    }

    /** The previewed cosmetic cape, else the preview's own cape; null without a preview. */
    fun previewCape(): class_2960? {
        val override = preview ?: return null
        // Falls back to the preview's Mojang cape texture when the cosmetic id is null or the cache
        // returns nothing.
        return override.cape?.let { CosmeticAssetCache.getCapeResource(it) } ?: override.capeTextureOverride
    }

    /**
     * Returns [skin] unchanged without a preview cape. Otherwise it builds a new value with the
     * cape slot replaced and the other four components taken from [skin].
     */
    fun withPreviewCape(skin: class_8685): class_8685 {
        val cape = previewCape() ?: return skin
        return class_8685(skin.comp_1626(), class_12079.class_10726(cape), skin.comp_1628(), skin.comp_1629(), skin.comp_1630())
    }

    /**
     * Zeroing [fitted] and nulling [settled] and [measured] makes the next [pose] snap to its
     * targets and re-measure, instead of easing from a previous session.
     */
    fun reset() {
        progress = 0.0
        fitted = 0.0
        settled = null
        preview = null
        measured = null
        petReach = 0.0
        petTop = 0.0
        lean = 0.0
        shownEmote = null
        playedEmote = null
    }

    /** Sideways shift of the aim point that balances a pet standing to one side. */
    private var lean = 0.0

    /**
     * Aims the camera so the avatar, its cosmetics and any staged pet fit inside the
     * settled frame.
     */
    fun pose(shot: LobbyShot, feet: class_243, worn: List<AttachedCosmetic>, fov: Float, elapsed: Double, time: Double): Pose {
        // Must run first, because everything below reads [extent].
        measure(worn)

        val mc = class_310.method_1551()
        val rate = 1.0 - exp(-elapsed * FIT_RATE)

        val region = settleFrame(rate.toFloat())
        // The denominator is held at 1 or more so a zero size cannot divide by zero.
        val aspect = mc.method_22683().method_4489().toDouble() / mc.method_22683().method_4506().coerceAtLeast(1)
        val tan = tan(Math.toRadians(fov / 2.0))
        val head = max(extent.top, petTop)
        val height = head - extent.bottom
        // Half-width of the silhouette measured at [restTurn], not at the live [turn], so turning
        // the avatar does not change the distance.
        val half = extent.span(restTurn) / 2.0
        // The wider of the avatar's own half-width and the pet's reach sets how far one side must
        // extend.
        val clear = max(half, petReach)
        val slotW = (region.right - region.left).toDouble().coerceAtLeast(0.1)
        val slotH = (region.bottom - region.top).toDouble().coerceAtLeast(0.1)
        // Distance at which the height fills the frame's vertical share. For example, height 1.9,
        // fov 70 (tan 0.70) and slotH 0.8 give 1.9 / 1.12 ≈ 1.70, and ×1.1 ≈ 1.87 is raised to
        // MIN_DISTANCE 4.6.
        val fitToHeight = height / (2.0 * tan * slotH)
        // Width needed is one half-width plus the clearance on the pet's side. For a bare avatar,
        // 1.0 / (2·0.70·1.78·0.5) ≈ 0.80.
        val fitToWidth = (half + clear) / (2.0 * tan * aspect * slotW)
        val wanted = (max(fitToHeight, fitToWidth) * FIT_MARGIN).coerceIn(MIN_DISTANCE, MAX_DISTANCE)
        fitted = if (fitted == 0.0) wanted else fitted + (wanted - fitted) * rate

        // Shift toward the pet so the avatar and pet together sit centred.
        lean += (((clear - half) / 2.0) - lean) * rate

        val yaw = shot.yaw + sin(time * 0.17) * SWAY_YAW
        val pitch = shot.pitch + sin(time * 0.23 + 2.0) * SWAY_PITCH

        val yRad = Math.toRadians(yaw)
        val pRad = Math.toRadians(pitch)
        // Forward vector for this yaw and pitch. `up` is then right × look, which stays
        // perpendicular to both.
        val look = class_243(-sin(yRad) * cos(pRad), -sin(pRad), cos(yRad) * cos(pRad))
        val right = class_243(-cos(yRad), 0.0, -sin(yRad))
        val up = right.method_1036(look)

        // Half the visible height at the fitted distance, which converts the normalised offsets
        // below into world units.
        val half_h = fitted * tan
        // Offset of the region's centre from the screen centre, in normalised device units.
        val cx = (region.left + region.right - 1f).toDouble()
        // Frame fractions run downward from the top of the screen, so the y offset is negated. The
        // default frame 0.25..0.75 by 0.1..0.9 gives cx = cy = 0.
        val cy = (1f - region.top - region.bottom).toDouble()
        // Aims at the vertical middle of the framed height, shifted sideways by [lean].
        val target = feet.method_1031(0.0, (head + extent.bottom) / 2.0, 0.0).method_1019(right.method_1021(lean))
        // Moving the aim opposite to the region's offset makes the target appear at the region's
        // centre. For example, a frame of 0.4..0.9 gives cx = 0.3, which pushes the aim left so
        // the avatar lands right of centre.
        val aim = target
            .method_1020(right.method_1021(cx * half_h * aspect))
            .method_1020(up.method_1021(cy * half_h))
        return Pose(aim, yaw, pitch, fitted)
    }

    /** Eases the drawn frame toward [frame] and returns it. */
    private fun settleFrame(rate: Float): Frame {
        // On the first call after [reset], easing starts from [frame] itself, so there is no slide
        // in.
        val at = settled ?: frame
        val settled = Frame(
            at.left + (frame.left - at.left) * rate,
            at.top + (frame.top - at.top) * rate,
            at.right + (frame.right - at.right) * rate,
            at.bottom + (frame.bottom - at.bottom) * rate,
        )
        this.settled = settled
        return settled
    }

    /**
     * Turns a landed avatar to face the camera plus [turn], with its head partly following
     * the turn back toward the camera and swaying slightly.
     */
    fun poseAvatar(avatar: LobbyAvatar, shot: LobbyShot, time: Double) {
        // Scales the body turn and head pose, so the avatar blends from its rest yaw at 0 to fully
        // facing at 1.
        val amount = amount.toFloat()
        if (amount <= 0f) return
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return

        val facing = shot.yaw + 180f + turn
        val bodyYaw = avatar.rest.yaw + class_3532.method_15393(facing - avatar.rest.yaw) * amount
        // The head turns back by 0.6 of [turn], capped at ±40 degrees, so large turns stop the
        // head short.
        val toCamera = (-class_3532.method_15393(turn) * HEAD_FOLLOW).coerceIn(-HEAD_LIMIT, HEAD_LIMIT)
        avatar.face(bodyYaw, (toCamera + sin(time * 0.43).toFloat() * HEAD_SWAY) * amount)
    }

    /**
     * Plays the previewed emote on the avatar, and stops the one it started once the preview
     * has none. Leaves a networked emote alone.
     */
    fun syncEmote(avatar: LobbyAvatar) {
        val controller = (avatar as PlayerEmotesAccess).`polyplus$emoteController`()
        val wanted = preview?.emote
        val emote = wanted?.let { CosmeticAssetCache.getEmote(it.id) }
        if (emote == null) {
            val played = playedEmote
            // Stops only the exact clip this code started (checked by identity) and only when no
            // networked emote is set, so other emotes keep playing.
            if (played != null && controller.playing === played && controller.networkedEmoteId == null) {
                controller.stop()
            }
            shownEmote = null
            playedEmote = null
            return
        }
        // While a networked emote is set, the preview does not interrupt it.
        if (controller.networkedEmoteId != null) return

        val playing = controller.playing
        // Replays when the preview's emote changed, when nothing is playing, or when another clip
        // plays that is not blending out. A clip that is fading out is left to finish.
        if (wanted != shownEmote || playing == null || playing !== emote && !controller.isBlendingOut) {
            controller.play(emote)
            shownEmote = wanted
            playedEmote = emote
        }
    }

    /** Collects the rest positions of the worn cosmetics into [extent]; skipped when unchanged. */
    private fun measure(worn: List<AttachedCosmetic>) {
        // Compared by list equality, so an equal loadout is not re-measured.
        if (worn == measured) return
        measured = worn
        // Starting at BODY_HEIGHT and 0 means the measured range never shrinks below the bare
        // body.
        var top = BODY_HEIGHT
        var bottom = 0.0
        val points = ArrayList<Pair<Double, Double>>()
        for (cosmetic in worn) {
            val reach = if (cosmetic.scene.hasAnimation) ANIMATED_SWEEP else 1.0
            // A flat x, y, z array, read in steps of three.
            val positions = cosmetic.scene.restPositions(0f)
            for (i in 0..positions.lastIndex step 3) {
                // Only the horizontal coordinates are scaled by ANIMATED_SWEEP. The height range
                // below uses them unscaled.
                points.add(positions[i] * reach to positions[i + 2] * reach)
                // Height is NECK_HEIGHT minus y, so a y of -0.6 gives 2.1 and raises the top above
                // the body.
                val height = NECK_HEIGHT - positions[i + 1]
                top = max(top, height)
                bottom = min(bottom, height)
            }
        }
        extent = Extent(points, top, bottom)
    }

    class Pose(
        val aim: class_243,
        val yaw: Double,
        val pitch: Double,

        /** How far the camera stands from the avatar. */
        val distance: Double,
    )

    /**
     * Fractions of the screen, with top and bottom measured down from the top edge. [pose] floors
     * each size at 0.1.
     */
    class Frame(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    /** The worn loadout as measured: each point's horizontal (x, z) position, and the height range reached. */
    private class Extent(
        val points: List<Pair<Double, Double>>,
        val top: Double,
        val bottom: Double,
    ) {
        /** Width of the silhouette when turned by [turnDegrees], never less than one block. */
        fun span(turnDegrees: Float): Double {
            val c = cos(Math.toRadians(turnDegrees.toDouble()))
            val s = sin(Math.toRadians(turnDegrees.toDouble()))
            // Projects each point onto the turned sideways axis (cos, sin) and takes the farthest
            // one. At a turn of 0 this is the largest |x|, and at 90 it is the largest |z|.
            val radius = points.maxOfOrNull { (x, z) -> abs(x * c + z * s) } ?: 0.0
            return max(1.0, radius * 2.0)
        }
    }
}
