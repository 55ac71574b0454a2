package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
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
import kotlin.math.hypot

/**
 * A player figure shown in the lobby scene, walked to its slot by a [LobbyMotion].
 */
class LobbyAvatar(
    level: ClientLevel,
    profile: GameProfile,
    val displayName: String,

    /** True for the local player's own avatar, which wears the account and preview skin. */
    val isLocal: Boolean,

    rest: LobbySlot,

    /** Supplies the skin of a non-local avatar. */
    private val skinSource: () -> PlayerSkin,
) : RemotePlayer(level, profile) {

    /** The slot he walks to and rests at. */
    var rest: LobbySlot = rest
        private set

    /** Where he is along the arrival: waiting, walking, or landed. */
    enum class Arrival { WAITING, ARRIVING, LANDED }

    var arrival: Arrival = Arrival.WAITING
        private set

    /** The scene tick he first landed on, or -1 before that. */
    var landedTick = -1L
        private set

    val gaze: LobbyGaze by lazy { LobbyGaze(this.getUUID().hashCode()) }

    /** True while a projection is visible and not hidden. */
    val projecting get() = !hide && projection > 0.0

    /** True once he has been dismissed and the projection has fully faded. */
    val vanished get() = dismissed && projection <= 0.0

    /** The place he is projected to, or null when he is not projected. */
    var whereabouts: String? = null
        private set

    /** Projection progress from 0 to 1. */
    var projection = 0.0
        private set

    /** Set by [dismiss]; lets the projection fade back out. */
    var dismissed = false
        private set

    /** Fully faded out; not rendered. */
    private var hide = false

    /** Rendered by the projection only, not as a body. */
    private var phantom = false

    private var motion: LobbyMotion? = null

    private var landedThisTick = false

    /** True while he has a projection place. */
    val spectral get() = whereabouts != null

    /**
     * Not drawn while waiting to start, while a phantom, or once the projection reaches SOLID_SWAP
     * (0.5), where the projection takes over from the body.
     */
    override fun shouldRender(x: Double, y: Double, z: Double): Boolean =
        !hide && !phantom && projection < SOLID_SWAP &&
            arrival != Arrival.WAITING && super.shouldRender(x, y, z)

    /**
     * Every skin layer is shown, whatever the player's own model settings.
     */
    override fun isModelPartShown(part: PlayerModelPart): Boolean = true

    /**
     * Reports zero distance to every point, so distance checks always treat him as right there.
     */
    override fun distanceToSqr(pos: Vec3): Double = 0.0

    override fun getSkin(): PlayerSkin {
        if (!isLocal) return CapeResolver.applyCape(uuid, gameProfile, skinSource())
        val accountSkin = CapeResolver.applyCape(uuid, LocalAccountSkin.profile(), LocalAccountSkin.skin())
        // A wardrobe preview skin wins over the local override, and the preview cape is applied
        // last on top of either.
        val dresser = LobbyWardrobe.preview?.skin?.let { LocalSkinOverride.withSkin(accountSkin, it) }
            ?: LocalSkinOverride.apply(uuid, accountSkin)
        return LobbyWardrobe.withPreviewCape(dresser)
    }

    override fun tick() {
        // Rotations are read before stepping so the wrap below compares against the pose from
        // before this tick.
        val body = yBodyRot
        val head = yHeadRot
        // On the tick he leaves WAITING, the old rotations are not rebased, since the pre-tick
        // ones belong to the waiting pose.
        val incoming = arrival == Arrival.WAITING
        val walking = stepArrival()
        // Once landed, the yaw follows the body, which the walk no longer drives.
        if (!walking && arrival == Arrival.LANDED) followBody()
        super.tick()
        if (!walking) return
        yBodyRot = yRot
        yHeadRot = yRot
        if (!incoming) {
            // Keep the previous rotations within half a turn of the new ones,
            // so render interpolation takes the short way round.
            yBodyRotO = yBodyRot + Mth.wrapDegrees(body - yBodyRot)
            yHeadRotO = yHeadRot + Mth.wrapDegrees(head - yHeadRot)
        }
    }

    /** Turns the yaw to match the body once he has landed. */
    private fun followBody() {
        yRot = yBodyRot
        yRotO = yBodyRot
    }

    /**
     * Advances the current motion by the scene ticks elapsed since its start,
     * true while the body is moving along it. Before its start tick he waits in place.
     */
    private fun stepArrival(): Boolean {
        val motion = motion ?: return false
        // A landed motion still settles him each tick, but this never counts as walking.
        if (arrival == Arrival.LANDED) return motion.settle(this).let { false }
        val elapsed = LobbyScene.tick() - motion.startTick
        // A negative elapsed means the start tick is still ahead, so he keeps waiting.
        if (elapsed < 0L) return false
        if (arrival == Arrival.WAITING) {
            arrival = Arrival.ARRIVING
            motion.begin(this)
            // Start from the current position so the first step is not interpolated from elsewhere.
            setOldPosAndRot()
        }
        if (motion.advance(this, elapsed)) {
            arrival = Arrival.LANDED
            landedThisTick = true
            // Keeps the first landing tick; later landings never overwrite it.
            if (landedTick < 0) landedTick = LobbyScene.tick()
        }
        return true
    }

    /** True once per landing. */
    fun consumeLanded(): Boolean = landedThisTick.also { landedThisTick = false }

    /** Sets the movement for the walk animation; sprinting above a horizontal step size. */
    fun stride(step: Vec3?) {
        // A step of (0.1, 0, 0.1) is about 0.141 horizontally, above 0.12, so he sprints; a null
        // step clears sprinting and movement.
        isSprinting = step != null && hypot(step.x, step.z) > SPRINT_STEP
        deltaMovement = step ?: Vec3.ZERO
    }

    /** The step-up height. */
    val climb: Double get() = maxUpStep().toDouble()

    /** The gravity a leap accelerates at. */
    val fallRate: Double get() = gravity

    /** The walker hit a wall. */
    val bumped get() = horizontalCollision

    /** The walker hit a floor or ceiling. */
    val bumpedVertically get() = verticalCollision

    fun walk(delta: Vec3) = move(MoverType.SELF, delta)

    /** Jumps, returning the vertical speed it set. */
    fun leap(): Double {
        jumpFromGround()
        return deltaMovement.y
    }

    /** Stops the walk where he stands and marks him landed. */
    fun halt() {
        // Unlike arriveNow, he stays where he stands and the walk animation is left running.
        motion = null
        landedThisTick = false
        stride(null)
        arrival = Arrival.LANDED
        if (landedTick < 0) landedTick = LobbyScene.tick()
    }

    /** Stops the walk and, if not yet landed, snaps him to his rest slot. */
    fun arriveNow() {
        motion = null
        landedThisTick = false
        stride(null)
        walkAnimation.stop()
        // The walk animation stops even when already landed, but a landed avatar is not snapped
        // back to his slot.
        if (arrival == Arrival.LANDED) return
        arrival = Arrival.LANDED
        if (landedTick < 0) landedTick = LobbyScene.tick()
        place(rest.pos, rest.yaw)
        face(rest.yaw, 0f)
        // Old position equals new, so the snap is not interpolated from where he was.
        setOldPosAndRot()
    }

    /** Sets the motion; [stepArrival] starts it at its start tick. */
    fun begin(next: LobbyMotion) {
        motion = next
    }

    /** Records where he belongs, the walking left to the motions. */
    fun moveTo(slot: LobbySlot) {
        rest = slot
    }

    /** Starts a walk right away. */
    fun travel(next: LobbyMotion) {
        begin(next)
        landedThisTick = false
        // Skips the wait for the start tick and begins the motion at once.
        arrival = Arrival.ARRIVING
        next.begin(this)
    }

    /** Sets the projection place, returning whether he became or stopped being spectral. */
    fun project(place: String?): Boolean = (place != null) != spectral.also { whereabouts = place; dismissed = false; if (place == null) phantom = false }

    /** Projects him to a place as a phantom, landed at once. */
    fun conjure(place: String) {
        whereabouts = place
        phantom = true
        arriveNow()
    }

    /**
     * The phantom flag keeps the body hidden while the projection fades to 0, after which he
     * counts as vanished.
     */
    fun dismiss() {
        dismissed = true
        phantom = true
    }

    /** Moves the projection toward its target by the elapsed time. */
    fun settleProjection(elapsed: Double) {
        // Only once landed.
        if (arrival != Arrival.LANDED) return
        val target = if (spectral && !dismissed) 1.0 else 0.0
        // With PROJECTION_SECONDS at 1.5, 0.3 s moves the projection by 0.2, clamped so it never
        // passes its target.
        val step = elapsed / PROJECTION_SECONDS
        projection = if (projection < target) minOf(target, projection + step) else maxOf(target, projection - step)
    }

    /** Shrinks him by the fade amount, hidden once fully faded. */
    fun fade(amount: Double) {
        hide = amount >= 1.0
        // An amount of 0.5 gives scale 0.75; 1 or more would reach 0 or below and stays at
        // MIN_SCALE.
        getAttribute(Attributes.SCALE)?.baseValue = (1.0 - amount * amount).coerceAtLeast(MIN_SCALE)
    }

    /** Turns body and head to a yaw, the head offset by [headTurn]. */
    fun face(yaw: Float, headTurn: Float) {
        this.yRot = yaw
        this.yRotO = yaw
        yBodyRot = yaw
        yBodyRotO = yaw
        yHeadRot = yaw + headTurn
        yHeadRotO = yaw + headTurn
    }

    fun place(pos: Vec3, yaw: Float) {
        setPos(pos)
        this.yRot = yaw
        yBodyRot = yaw
        yHeadRot = yaw
    }

    companion object {
        /** The smallest scale a fade shrinks him to. */
        private const val MIN_SCALE = 0.07

        /** Projection level from which the body is no longer rendered. */
        private const val SOLID_SWAP = 0.5

        /** Seconds a full projection transition takes. */
        private const val PROJECTION_SECONDS = 0.5 * 3

        /** Horizontal blocks-per-tick from which he reads as sprinting. */
        private const val SPRINT_STEP = 0.12

    }

}
