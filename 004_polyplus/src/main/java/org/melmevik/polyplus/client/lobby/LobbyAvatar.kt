/*
 * Models a player avatar in a lobby scene, built on a player-entity base class from a GameProfile.
 * Each tick, stepArrival drives an attached LobbyMotion through WAITING, ARRIVING and LANDED, and
 * sets a one-shot landed flag that consumeLanded reads. The skin, model and cape overrides each
 * take the first source that has a value: the wardrobe preview or local override, then the
 * account, then the base source. A separate projection value eases toward 1 while whereabouts is
 * set and not dismissed, and together with hidden and phantom it gates m_06081097 and vanished.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_54810664
import net.minecraft.unmapped.C_64041439
import net.minecraft.unmapped.C_88812351
import net.minecraft.unmapped.C_94584382
import org.melmevik.oneconfig.internal.legacy.PlayerSkin
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.LocalAccountSkin
import org.melmevik.polyplus.client.cosmetics.LocalSkinOverride
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.preview.PreviewSkin

class LobbyAvatar(

    level: C_34399650,
    profile: GameProfile,
    private val displayName: String,
    private val isLocal: Boolean,
    rest: LobbySlot,
    private val skinSource: () -> PlayerSkin,

) : C_54810664(level as C_64041439, profile) {

    /**
     * WAITING lasts until the motion's start tick is reached, ARRIVING lasts while the motion
     * advances, and LANDED comes from advance finishing, halt or arriveNow.
     */
    enum class Arrival { WAITING, ARRIVING, LANDED }

    var rest: LobbySlot = rest
        private set

    var arrival: Arrival = Arrival.WAITING
        private set

    /**
     * -1 means the avatar has never landed; only the first landing records a tick, and later
     * landings keep it.
     */
    var landedTick: Long = -1L
        private set

    var whereabouts: String? = null
        private set

    /**
     * Stays within 0..1 and changes only in settleProjection, by 1/1.5 per second of elapsed time.
     */
    var projection: Double = 0.0
        private set

    var dismissed: Boolean = false
        private set

    /**
     * fade sets hidden once the amount reaches 1, conjure and dismiss set phantom, and
     * project(null) clears it.
     */
    private var hidden = false
    private var phantom = false

    private var motion: LobbyMotion? = null
    private var landedThisTick = false

    /**
     * Seeded with the hash of f_72306411, so equal values give equal seeds.
     */
    val gaze: LobbyGaze by lazy { LobbyGaze(this.f_72306411.hashCode()) }

    private val friendSkin: LocalAccountSkin.Textures? by lazy {
        LobbyAccountSkins.of(this.f_72306411, m_37763343().name)
    }

    var scale: Float = 1f
        private set
    @JvmName("lobbyDisplayName") fun lobbyDisplayName(): String = displayName
    @JvmName("lobbyLocal") fun lobbyLocal(): Boolean = isLocal

    val spectral: Boolean
        get() = whereabouts != null

    val projecting: Boolean
        get() = !hidden && projection > 0.0

    val vanished: Boolean
        get() = dismissed && projection <= 0.0

    init {
        // climb reads this field back.
        f_02077150 = LEGACY_STEP
        f_95719371 = false
    }

    private fun account(): LocalAccountSkin.Textures? =
        if (isLocal) LocalAccountSkin.textures() else friendSkin

    /**
     * Only local avatars get a result: the wardrobe preview skin wins, else the per-player
     * override; non-local avatars get null.
     */
    private fun chosenSkin(): PreviewSkin? =
        (LobbyWardrobe.preview?.skin ?: LocalSkinOverride.forPlayer(f_72306411)).takeIf { isLocal }

    override fun m_81920515(tickDelta: Float): Int =
        LobbyScene.lightFor(this, super.m_81920515(tickDelta))

    override fun m_68930603(): C_22168528 =
        chosenSkin()?.texture ?: account()?.texture ?: skinSource().texture()

    override fun m_63406370(): String {
        // Takes the slim flag from the chosen skin, then the account; if neither has one, the base
        // result is returned unchanged.
        val slim = chosenSkin()?.slim ?: account()?.slim ?: return super.m_63406370()
        return if (slim) "slim" else "default"
    }

    override fun m_86683302(): Boolean = true
    override fun m_51730379(): Boolean = true

    /**
     * Order: the local preview cape, then the game cape if CapeResolver keeps it, then the
     * cosmetic cache, then for a local avatar with a Mojang override its texture (or null if that
     * cape is hidden), then the account cape, and last the game cape.
     */
    override fun m_73214921(): C_22168528? {
        if (isLocal) LobbyWardrobe.previewCape()?.let { return it }
        val game = super.m_73214921()
        if (game != null && CapeResolver.keepsModCape(game.m_28565097())) return game
        CosmeticAssetCache.getCapeTexture(this.f_72306411)?.let { return it }
        if (isLocal && MojangCapeService.overridesLocalCape(this.f_72306411)) {
            MojangCapeService.localCapeTexture()?.let { return it }
            if (MojangCapeService.localCapeHidden()) return null
        }
        return account()?.cape ?: game
    }

    /**
     * False while hidden, phantom or waiting, or once projection reaches SOLID_SWAP (0.5).
     */
    override fun m_06081097(x: Double, y: Double, z: Double): Boolean =
        !hidden && !phantom && projection < SOLID_SWAP && arrival != Arrival.WAITING && super.m_06081097(x, y, z)

    override fun m_05104748(part: C_88812351): Boolean = true

    override fun m_10588239(entity: C_42232651): Double = 0.0

    override fun m_11642923() {
        // stepArrival runs before the base tick, so moving describes this tick when m_24884718
        // reads it.
        moving = stepArrival()
        super.m_11642923()
    }

    private var moving = false

    /**
     * When idle and landed, yaw is first copied from the body rotation; when moving, body and head
     * are forced to the yaw after the base call.
     */
    override fun m_24884718() {
        if (!moving && arrival == Arrival.LANDED) followBody()
        super.m_24884718()
        if (moving) {
            val heading = lobbyYRot(this)
            setYBodyRot(this, heading)
            setYHeadRot(this, heading)
        }
    }

    private fun followBody() {
        lobbyPutYRot(this, getYBodyRot(this)); setYRotO(this, getYBodyRot(this))
    }

    /**
     * Returns true only when the motion was advanced. With startTick 100, tick 98 gives elapsed -2
     * and returns false, while tick 100 gives 0, which switches WAITING to ARRIVING, calls begin
     * and snapshots the old position so nothing interpolates from stale values.
     */
    private fun stepArrival(): Boolean {
        val motion = motion ?: return false
        if (arrival == Arrival.LANDED) { motion.settle(this); return false }
        val elapsed = LobbyScene.tick() - motion.startTick
        if (elapsed < 0L) return false
        if (arrival == Arrival.WAITING) { arrival = Arrival.ARRIVING; motion.begin(this); setOldPosAndRot(this) }
        if (motion.advance(this, elapsed)) {
            arrival = Arrival.LANDED
            landedThisTick = true
            if (landedTick < 0L) landedTick = LobbyScene.tick()
        }
        return true
    }

    /**
     * Reading clears the flag, so each landing reports true at most once.
     */
    fun consumeLanded(): Boolean { val done = landedThisTick; landedThisTick = false; return done }

    /**
     * The sprint flag is set when the horizontal length is over 0.12: (0.1, 0.1) gives about
     * 0.141, which sprints. A null step zeroes both components.
     */
    fun stride(step: C_94584382?) {
        m_48388745(step != null && hypot(step.f_96140729, step.f_88390642) > SPRINT_STEP)
        f_24826402 = step?.f_96140729 ?: 0.0
        f_21201587 = step?.f_88390642 ?: 0.0
    }

    val climb: Double get() = f_02077150.toDouble()
    val fallRate: Double get() = LEGACY_GRAVITY
    val bumped: Boolean get() = f_76585361
    val bumpedVertically: Boolean get() = f_09676126

    fun walk(delta: C_94584382) { m_15512507(delta.f_96140729, delta.f_95060918, delta.f_88390642) }
    fun leap(): Double { m_47773948(); return f_35148123 }

    /**
     * Stops in place without moving to the rest slot, unlike arriveNow.
     */
    fun halt() {
        motion = null
        landedThisTick = false
        stride(null)
        arrival = Arrival.LANDED
        if (landedTick < 0L) landedTick = LobbyScene.tick()
    }

    /**
     * If the avatar is already LANDED, this returns before placing, so its position is kept;
     * otherwise it snaps to the rest slot's position and yaw.
     */
    fun arriveNow() {
        motion = null
        landedThisTick = false
        stride(null)
        f_47083104 = 0f
        f_18020014 = 0f
        f_00715684 = 0f
        if (arrival == Arrival.LANDED) return
        arrival = Arrival.LANDED
        if (landedTick < 0L) landedTick = LobbyScene.tick()
        place(rest.pos, rest.yaw)
        face(rest.yaw, 0f)
        setOldPosAndRot(this)
    }

    fun begin(next: LobbyMotion) { motion = next }

    /**
     * Only the target slot changes; travel or begin is needed to move there.
     */
    fun moveTo(slot: LobbySlot) {
        rest = slot
    }

    /**
     * Enters ARRIVING and calls begin at once, whereas begin() waits until stepArrival reaches the
     * start tick.
     */
    fun travel(next: LobbyMotion) {
        motion = next
        landedThisTick = false
        arrival = Arrival.ARRIVING
        next.begin(this)
    }

    fun project(place: String?): Boolean {
        // True only when spectral status flips: if the avatar is spectral and place is null, then
        // true != false gives true; if it is spectral and place is non-null, then false != false
        // gives false.
        val changed = (place == null) != !spectral
        whereabouts = place
        dismissed = false
        if (place == null) phantom = false
        return changed
    }

    fun conjure(place: String) {
        whereabouts = place
        phantom = true
        arriveNow()
    }

    /**
     * The projection target becomes 0, and vanished holds once projection reaches 0.
     */
    fun dismiss() {
        dismissed = true
        phantom = true
    }

    fun settleProjection(elapsed: Double) {
        if (arrival != Arrival.LANDED) return
        val target = if (spectral && !dismissed) 1.0 else 0.0
        // An elapsed time of 0.05 gives a step of about 0.033, which is clamped at the target.
        val step = elapsed / PROJECTION_SECONDS
        projection = if (projection < target) min(target, projection + step) else max(target, projection - step)
    }

    fun fade(amount: Double) {
        hidden = amount >= 1.0
        // Amount 0.5 gives scale 0.75, the scale never drops below 0.07, and an amount of 1 or
        // more hides the avatar.
        scale = (1.0 - amount * amount).coerceAtLeast(MIN_SCALE).toFloat()
    }

    /**
     * Setting both the current and previous rotations stops any interpolation from the old facing,
     * and the head is offset by headTurn.
     */
    fun face(yaw: Float, headTurn: Float) {
        lobbyPutYRot(this, yaw)
        setYRotO(this, yaw)
        setYBodyRot(this, yaw)
        setYBodyRotO(this, yaw)
        setYHeadRot(this, yaw + headTurn)
        setYHeadRotO(this, yaw + headTurn)
    }

    /**
     * Only current values are set; arriveNow then calls face and setOldPosAndRot to align the
     * previous values.
     */
    fun place(pos: C_94584382, yaw: Float) {
        setPos(this, pos)
        lobbyPutYRot(this, yaw)
        setYBodyRot(this, yaw)
        setYHeadRot(this, yaw)
    }

    companion object {
        private const val MIN_SCALE = 0.07

        private const val SOLID_SWAP = 0.5
        private const val PROJECTION_SECONDS = 1.5

        private const val SPRINT_STEP = 0.12
        private const val LEGACY_GRAVITY = 0.08
        private const val LEGACY_STEP = 0.13f
    }
}
