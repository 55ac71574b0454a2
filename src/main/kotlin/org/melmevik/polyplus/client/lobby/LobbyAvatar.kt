package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import kotlin.math.hypot
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.RemotePlayer
import net.minecraft.util.Mth
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.PlayerModelPart
import net.minecraft.world.entity.player.PlayerSkin
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.LocalAccountSkin
import org.melmevik.polyplus.client.cosmetics.LocalSkinOverride

/**
 * A player shown in the lobby scene. It is a real [RemotePlayer] so the engine
 * renders it, but it follows scripted motions instead of server updates and can
 * fade out as a projection.
 */
class LobbyAvatar(
    level: ClientLevel,
    profile: GameProfile,
    val displayName: String,
    val isLocal: Boolean,
    rest: LobbySlot,
    private val skinSource: () -> PlayerSkin,
) : RemotePlayer(level, profile) {

    /** The slot this avatar rests at once it has arrived. */
    var rest: LobbySlot = rest
        private set

    /** Stages of the avatar's arrival in the scene. */
    enum class Arrival { WAITING, ARRIVING, LANDED }

    /** Current arrival stage. */
    var arrival: Arrival = Arrival.WAITING
        private set

    /** Scene tick at which the avatar first landed, or -1 if it has not. */
    var landedTick: Long = -1L
        private set

    // Projection state. Null while present in person, else the place the avatar is shown away at.
    var whereabouts: String? = null
        private set
    var projection: Double = 0.0
        private set
    var dismissed: Boolean = false
        private set
    private var phantom: Boolean = false

    val spectral: Boolean get() = whereabouts != null

    val projecting: Boolean get() = !hidden && projection > 0.0

    val vanished: Boolean get() = dismissed && projection <= 0.0

    // Set once the avatar has fully faded out.
    private var hidden: Boolean = false

    /** Hidden, phantom, mostly projected or not yet arrived avatars are not rendered. */
    override fun shouldRender(x: Double, y: Double, z: Double): Boolean =
        !hidden && !phantom && projection < SOLID_SWAP && arrival != Arrival.WAITING && super.shouldRender(x, y, z)

    /** All skin layers are always drawn. */
    override fun isModelPartShown(part: PlayerModelPart): Boolean = true

    /** Always reports zero distance so the avatar is never treated as far away. */
    override fun distanceToSqr(pos: Vec3): Double = 0.0

    private var motion: org.melmevik.polyplus.client.lobby.LobbyMotion? = null

    /** Advances the scripted motion, then the regular entity tick. */
    override fun tick() {
        // These are captured before stepArrival and super.tick overwrite the rotations.
        val bodyTurn = yBodyRot
        val headTurn = yHeadRot
        // This is read before stepArrival changes the stage, so it is true only on the tick a
        // waiting avatar starts its motion.
        val leaving = arrival == Arrival.WAITING

        val moving = stepArrival()
        if (!moving && arrival == Arrival.LANDED) followBody()

        super.tick()

        if (moving) {
            yBodyRot = yRot
            yHeadRot = yRot

            // Keeps rotation interpolation continuous with the previous tick, except on the tick the motion starts.
            if (!leaving) {
                // Rebases the old rotation to within 180 degrees of the new one so interpolation
                // takes the short way round. For example, a body turn from 350 to 10 wraps 340 to
                // -20, giving an old value of -10 and a 20 degree sweep instead of 340.
                yBodyRotO = yBodyRot + Mth.wrapDegrees(bodyTurn - yBodyRot)
                yHeadRotO = yHeadRot + Mth.wrapDegrees(headTurn - yHeadRot)
            }
        }
    }

    /** Turns the entity to match the body rotation. */
    private fun followBody() {
        yRot = yBodyRot; yRotO = yBodyRot
    }

    /** Set on the tick the avatar lands, until consumed. */
    private var landedThisTick = false

    private fun stepArrival(): Boolean {
        val motion = motion ?: return false
        if (arrival == Arrival.LANDED) {
            // Already landed: let the motion keep it in place
            motion.settle(this)
            return false
        }
        val elapsed = LobbyScene.tick() - motion.startTick
        // Before the start tick the avatar stays WAITING, so it is neither moved nor rendered.
        if (elapsed < 0) return false // motion not started yet
        if (arrival == Arrival.WAITING) {
            arrival = Arrival.ARRIVING
            motion.begin(this)

            // Start interpolation from the current position.
            setOldPosAndRot()
        }
        if (motion.advance(this, elapsed)) {
            arrival = Arrival.LANDED
            landedThisTick = true
            // Only the first landing is recorded; later motions keep the original tick.
            if (landedTick < 0) landedTick = LobbyScene.tick()
        }
        return true
    }

    /** Returns whether the avatar landed since the last call, and clears the flag. */
    fun consumeLanded(): Boolean = landedThisTick.also { landedThisTick = false }

    /** Sets the movement for this tick, sprinting when the horizontal step is large. */
    fun stride(step: Vec3?) {
        // The step is the movement per tick. For example, (0.1, 0, 0.1) has a horizontal length of
        // about 0.141, which is above 0.12, so the avatar sprints.
        setSprinting(step != null && hypot(step.x, step.z) > SPRINT_STEP)
        setDeltaMovement(step ?: Vec3.ZERO)
    }

    /** The height the avatar can step up. */
    val climb: Double get() = maxUpStep().toDouble()

    /** The gravity applied to the avatar. */
    val fallRate: Double get() = gravity

    /** Whether the last move hit something horizontally. */
    val bumped: Boolean get() = horizontalCollision

    /** Whether the last move hit something vertically. */
    val bumpedVertically: Boolean get() = verticalCollision

    /** Moves the avatar through the engine's collision handling. */
    fun walk(delta: Vec3): Unit = move(MoverType.SELF, delta)

    /** Jumps and returns the resulting vertical speed. */
    fun leap(): Double {
        jumpFromGround()
        return deltaMovement.y
    }

    /** Completes the arrival instead of running the route */
    fun arriveNow() {
        // Clearing the motion makes stepArrival return false from now on, even when the avatar has
        // already landed.
        motion = null
        landedThisTick = false

        stride(null)
        walkAnimation.stop()
        if (arrival == Arrival.LANDED) return

        arrival = Arrival.LANDED
        if (landedTick < 0) landedTick = LobbyScene.tick()
        place(rest.pos, rest.yaw)
        face(rest.yaw, 0f)
        // Without this, the avatar would be interpolated from its previous spot to the rest slot.
        setOldPosAndRot()
    }

    /** Sets the next motion, which starts once its start tick is reached. */
    fun begin(next: org.melmevik.polyplus.client.lobby.LobbyMotion) { motion = next }

    /** Assigns a new rest slot. */
    fun moveTo(slot: LobbySlot) { rest = slot }

    /** Starts a motion right away. */
    fun travel(next: org.melmevik.polyplus.client.lobby.LobbyMotion) {
        motion = next
        landedThisTick = false
        // Setting ARRIVING skips the WAITING branch in stepArrival, so the old position is not
        // reset there.
        arrival = Arrival.ARRIVING
        next.begin(this)
    }

    /** Sets or clears the projection place; returns whether the spectral state changed. */
    fun project(place: String?): Boolean {
        val changed = spectral != (place != null)
        whereabouts = place
        dismissed = false
        // Only a return in person clears phantom; a projection still hides the avatar until
        // dismissed or cleared.
        if (place == null) phantom = false // present in person again
        return changed
    }

    /** Shows the avatar as an already landed phantom projected at [place]. */
    fun conjure(place: String) {
        whereabouts = place
        phantom = true
        arriveNow()
    }

    /** Lets the projection fade out. */
    fun dismiss() {
        dismissed = true
        // The place is kept, so spectral stays true while the projection target drops to zero.
        phantom = true
    }

    /** Moves the projection linearly toward its target over [PROJECTION_SECONDS]. */
    fun settleProjection(elapsed: Double) {
        // Until the avatar lands, its projection stays frozen.
        if (arrival != Arrival.LANDED) return // only once landed

        val target = if (spectral && !dismissed) 1.0 else 0.0
        val step = elapsed / PROJECTION_SECONDS
        // The step is clamped at the target, so it never overshoots. With a 0.15 second step the
        // projection moves by 0.1, and a full change from 0 to 1 takes 1.5 seconds.
        projection = if (projection < target) minOf(target, projection + step) else maxOf(target, projection - step)
    }

    /** Shrinks the avatar as it fades; a full fade hides it. */
    fun fade(amount: Double) {
        hidden = amount >= 1.0
        // The scale falls quadratically with a floor of MIN_SCALE. An amount of 0.5 gives 0.75,
        // and 0.97 would give about 0.059, which is raised to 0.07.
        getAttribute(Attributes.SCALE)?.baseValue = (1.0 - amount * amount).coerceAtLeast(MIN_SCALE)
    }

    /** Sets where the body and head look without going through [move]. */
    fun face(yaw: Float, headTurn: Float) {
        yRot = yaw; yRotO = yaw
        yBodyRot = yaw; yBodyRotO = yaw
        yHeadRot = yaw + headTurn; yHeadRotO = yaw + headTurn
    }

    /** Sets position and rotation directly, without moving through the world. */
    fun place(pos: Vec3, yaw: Float) {
        setPos(pos)
        this.yRot = yaw
        yBodyRot = yaw
        yHeadRot = yaw
    }

    override fun getSkin(): PlayerSkin {
        if (!isLocal) return CapeResolver.applyCape(uuid, gameProfile, skinSource())
        // Local player: account skin with cape, then the previewed skin or saved overrides, then the preview cape.
        val real = CapeResolver.applyCape(uuid, LocalAccountSkin.profile(), LocalAccountSkin.skin())
        // A wardrobe preview skin takes precedence over saved overrides; without one, the
        // overrides apply.
        val modeled = LobbyWardrobe.preview?.skin?.let { LocalSkinOverride.withSkin(real, it) }
            ?: LocalSkinOverride.apply(uuid, real)
        return LobbyWardrobe.withPreviewCape(modeled)
    }

    companion object {
        private const val MIN_SCALE = 0.07
        /**
         * From a projection of 0.5 upward, shouldRender stops drawing the avatar as a solid
         * player.
         */
        private const val SOLID_SWAP = 0.5
        private const val PROJECTION_SECONDS = 1.5
        private const val SPRINT_STEP = 0.12
    }

    /** Created lazily, seeded from the avatar's UUID. */
    val gaze by lazy { LobbyGaze(uuid.hashCode()) }
}
