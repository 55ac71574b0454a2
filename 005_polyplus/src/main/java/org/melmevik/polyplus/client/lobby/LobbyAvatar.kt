/*
 * Drives a lobby figure from waiting to standing in place, and can fade it into a spectral
 * projection. A queued LobbyMotion waits until LobbyScene.tick() reaches its start tick.
 * stepArrival then advances it on each update until it reports done, which moves arrival from
 * WAITING through ARRIVING to LANDED. Only a landed figure projects: settleProjection moves
 * projection toward 1 while spectral and not dismissed, toward 0 otherwise, and fade scales the
 * figure. Skins come through a per-avatar cape cache, and the local figure also layers on wardrobe
 * previews or overrides.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile

import net.minecraft.class_1313
import net.minecraft.class_1664
import net.minecraft.class_243
import net.minecraft.class_3532
import net.minecraft.class_5134
import net.minecraft.class_638
import net.minecraft.class_745
import net.minecraft.class_8685

import org.melmevik.polyplus.client.cosmetics.LocalAccountSkin
import org.melmevik.polyplus.client.cosmetics.LocalSkinOverride
import org.melmevik.polyplus.client.cosmetics.PlayerSkinCache
import org.melmevik.polyplus.client.cosmetics.access.PlayerCapeAccess

/**
 * A player figure standing in the lobby. It can also turn spectral: a projection of wherever its
 * account is, faded in and out by [settleProjection].
 */
class LobbyAvatar(
    level: class_638,
    profile: GameProfile,
    val displayName: String,
    val isLocal: Boolean,
    rest: LobbySlot,
    private val skinSource: () -> class_8685,
) : class_745(level, profile) {

    // Where the figure is meant to stand.
    var rest: LobbySlot = rest
        private set
    /**
     * Only stepArrival, halt, arriveNow and travel change this; halt and arriveNow skip straight
     * to LANDED.
     */
    var arrival = Arrival.WAITING
        private set

    // When this figure finished walking into its place. -1 until it has landed once.
    var landedTick = -1L
        private set

    // The contact's whereabouts while the figure is spectral.
    var whereabouts: String? = null
        private set
    /**
     * Stays within 0.0 to 1.0, because settleProjection only ever steps toward a target of 0 or 1
     * and clamps at it.
     */
    var projection = 0.0
        private set
    var dismissed = false
        private set

    // Fully faded out.
    private var hidden = false
    // Conjured or dismissed rather than walked on; kept out of the solid pass.
    private var phantom = false
    /**
     * Kept after landing, so stepArrival calls settle on it on each later update instead of
     * advance.
     */
    private var motion: LobbyMotion? = null
    /**
     * Set on the landing frame by stepArrival and cleared by consumeLanded, halt, arriveNow and
     * travel.
     */
    private var landedThisTick = false

    // Seeded by the UUID so each figure keeps its own gaze.
    val gaze: LobbyGaze by lazy { LobbyGaze(field_6021.hashCode()) }

    // Cape textures come through this avatar's own cape cache, created on first use.
    private var capeSkinCache: PlayerSkinCache? = null

    /**
     * Builds the cache on the first call and returns that same instance on every later call.
     */
    private fun capeSkins(): PlayerSkinCache =
        capeSkinCache ?: PlayerSkinCache((this as PlayerCapeAccess).`polyplus$capeCache`()).also { capeSkinCache = it }

    override fun method_52814(): class_8685 {
        // Other residents wear their own profile skin.
        if (!isLocal) return capeSkins().cape(field_6021, method_7334(), skinSource())

        val cache = capeSkins()
        val id = field_6021
        // The local figure's base skin comes from LocalAccountSkin rather than from this avatar's
        // own profile.
        val body = cache.cape(id, LocalAccountSkin.profile(), LocalAccountSkin.skin())
        // A wardrobe preview skin takes precedence over LocalSkinOverride.apply; the preview cape
        // is applied last, so it shows on either path.
        val worn = LobbyWardrobe.preview
            ?.skin?.let { LocalSkinOverride.withSkin(body, it) }
            ?: LocalSkinOverride.apply(id, body)

        return LobbyWardrobe.withPreviewCape(worn)
    }

    // Only solid figures that have started arriving are drawn by the normal pass; phantoms and
    // mostly projected figures are left to the projection pass.
    override fun method_5727(x: Double, y: Double, z: Double): Boolean =
        !hidden && !phantom && projection < SOLID_SWAP && arrival != Arrival.WAITING && super.method_5727(x, y, z)

    // Every skin layer is always shown.
    fun method_74091(part: class_1664): Boolean = true

    // Always reports zero distance.
    fun method_5707(pos: class_243): Double = 0.0

    override fun method_5773() {
        val bodyYaw = field_6283
        val headYaw = field_6241
        // Read before stepArrival, which turns WAITING into ARRIVING on the motion's first frame.
        val fresh = arrival == Arrival.WAITING
        val walking = stepArrival()

        // The heading is tied to the body only when the figure is landed and no motion is driving
        // it.
        if (!walking && arrival == Arrival.LANDED) followBody()

        super.method_5773()
        if (walking) {
            // While a motion drives the figure, body and head follow its yaw; the previous values become
            // the old rotations so the turn interpolates, except on the first frame of the motion.
            field_6283 = method_36454()
            field_6241 = method_36454()
            // On the first frame of the motion the old rotations are left as they are, so there is
            // no interpolation from the pre-motion yaw.
            if (!fresh) {
                field_6220 = field_6283 + class_3532.method_15393(bodyYaw - field_6283)
                field_6259 = field_6241 + class_3532.method_15393(headYaw - field_6241)
            }
        }
    }

    // The heading follows the body.
    private fun followBody() { method_36456(field_6283); field_5982 = field_6283 }

    // Advances the current motion; true while it drives the figure.
    private fun stepArrival(): Boolean {
        // With no motion there is nothing to drive the figure, and arrival stays as it is.
        val current = motion ?: return false
        if (arrival == Arrival.LANDED) { current.settle(this); return false }
        val elapsed = LobbyScene.tick() - current.startTick
        // A start tick still in the future keeps the figure WAITING, so the normal pass does not
        // draw it yet; for example, a start tick of 100 at tick 97 gives an elapsed of -3.
        if (elapsed < 0) return false
        // Runs once, on the first update at or after the start tick.
        if (arrival == Arrival.WAITING) { arrival = Arrival.ARRIVING; current.begin(this); method_22862() }

        // advance returns true when the motion finishes; landedTick keeps only the first landing.
        if (current.advance(this, elapsed)) {
            arrival = Arrival.LANDED
            landedThisTick = true
            if (landedTick < 0) landedTick = LobbyScene.tick()
        }
        // Still true on the landing frame, so the yaws follow the motion one last time.
        return true
    }

    // True exactly once for a walked-on figure, on the frame it lands.
    fun consumeLanded(): Boolean = landedThisTick.also { landedThisTick = false }

    // Sets the figure's velocity for this step; a fast enough horizontal step counts as sprinting.
    fun stride(step: class_243?) {
        // A step of (0.1, 0, 0.1) gives about 0.141, which is above 0.12 and counts as a sprint;
        // (0.08, 0, 0.08) gives about 0.113 and does not. A null step never sprints.
        method_5728(step != null && Math.hypot(step.field_1352, step.field_1350) > SPRINT_STEP)
        method_18799(step ?: class_243.field_1353)
    }

    val climb: Double get() = method_49476()
    val fallRate: Double get() = method_56989()

    // Whether the last step ran into something.
    val bumped: Boolean get() = field_5976
    val bumpedVertically: Boolean get() = field_5992

    // One frame of self-directed motion.
    fun walk(delta: class_243) = method_5784(class_1313.field_6308, delta)

    // Jumps and reports the vertical speed produced.
    fun leap(): Double {
        method_6043()
        return method_18798().field_1351
    }

    // Stops any motion where the figure stands and counts it as landed.
    fun halt() {
        // Unlike arriveNow, this leaves the figure wherever it currently stands.
        motion = null; landedThisTick = false; stride(null); arrival = Arrival.LANDED
        if (landedTick < 0) landedTick = LobbyScene.tick()
    }

    // Drops any motion and, unless already landed, puts the figure straight onto its rest slot.
    fun arriveNow() {
        motion = null; landedThisTick = false; stride(null)

        // Runs even for a figure that has already landed, before the early return.
        field_42108.method_61433()
        if (arrival == Arrival.LANDED) return

        arrival = Arrival.LANDED
        if (landedTick < 0) landedTick = LobbyScene.tick()
        // The head turn of 0 makes the figure look straight along its rest yaw.
        place(rest.pos, rest.yaw); face(rest.yaw, 0f); method_22862()
    }

    // Queues a motion that starts once its start tick comes.
    fun begin(next: LobbyMotion) { motion = next }

    // Changes the slot the figure rests at.
    fun moveTo(slot: LobbySlot) { rest = slot }

    // Starts a motion right away.
    fun travel(next: LobbyMotion) {
        // Unlike begin, this skips WAITING and calls the motion's begin immediately; stepArrival
        // still returns false until the start tick is reached.
        motion = next
        landedThisTick = false
        arrival = Arrival.ARRIVING
        next.begin(this)
    }

    // Sets or clears the whereabouts without a landing. True when the figure turned spectral or solid.
    fun project(place: String?): Boolean {
        // Compares the new spectral state with the old one: null to "x" gives true, while "x" to
        // "y" gives false.
        val changed = (place != null) != spectral
        whereabouts = place
        dismissed = false
        // Clearing makes the figure solid again; setting a place leaves phantom unchanged.
        if (place == null) phantom = false
        return changed
    }

    // Places the figure at once as a phantom at the given whereabouts.
    fun conjure(place: String) {
        whereabouts = place
        phantom = true
        // arriveNow makes the figure LANDED, so settleProjection can fade it in from its current
        // projection.
        arriveNow()
    }

    // Marks the figure as leaving; its projection then fades out.
    fun dismiss() { dismissed = true; phantom = true }

    // The projection drifts in and out rather than snapping.
    fun settleProjection(elapsed: Double) {
        // Only a landed figure projects.
        if (arrival != Arrival.LANDED) return
        // Example: an elapsed of 0.75 gives a step of 0.5, so a projection of 0 reaches 0.5 and
        // then 1.0 on the next call. At 0.5 it meets SOLID_SWAP and leaves the normal pass.
        val target = if (spectral && !dismissed) 1.0 else 0.0
        val step = elapsed / PROJECTION_SECONDS
        projection = if (projection < target) minOf(target, projection + step)
            else maxOf(target, projection - step)
    }

    // The figure shrinks as it fades, never below MIN_SCALE, and counts as hidden once fully faded.
    fun fade(amount: Double) {
        hidden = amount >= 1.0
        // An amount of 0.5 gives 1 − 0.25 = 0.75; an amount of 1.0 gives 0, which is raised to
        // MIN_SCALE.
        method_5996(class_5134.field_47760)?.method_6192((1.0 - (amount * amount)).coerceAtLeast(MIN_SCALE))
    }

    fun face(yaw: Float, headTurn: Float) {
        // Sets the current and previous-frame rotations alike, so the figure turns at once with no
        // interpolation.
        method_36456(yaw); field_5982 = yaw; field_6283 = yaw; field_6220 = yaw; field_6241 = yaw + headTurn; field_6259 = yaw + headTurn
    }

    fun place(pos: class_243, yaw: Float) {
        // Unlike face, this leaves the previous-frame rotations untouched.
        method_33574(pos); method_36456(yaw); field_6283 = yaw; field_6241 = yaw
    }

    enum class Arrival { WAITING, ARRIVING, LANDED }

    // Spectral while it has whereabouts.
    val spectral: Boolean get() = whereabouts != null
    // Visible and at least partly projected.
    val projecting: Boolean get() = !hidden && projection > 0.0
    // Dismissed and fully faded out.
    val vanished: Boolean get() = dismissed && projection <= 0.0

    companion object {
        private const val PROJECTION_SECONDS = 1.5
        /**
         * A projection at or above this keeps the figure out of the normal drawing pass.
         */
        private const val SOLID_SWAP = 0.5
        // Smallest scale a fading figure shrinks to.
        private const val MIN_SCALE = 0.07
        // Horizontal blocks per tick past which a step counts as a sprint.
        private const val SPRINT_STEP = 0.12
    }
}
