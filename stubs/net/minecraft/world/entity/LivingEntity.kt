// Stand-in for Minecraft's living entity (host class, not rebuilt): pickable while it is in the world; its
// body and head rotation (degrees, with the last tick's), hurt and death ticks, limb swing, arm swing, and
// the states the renderers pose it by (gliding, swimming, spinning, blocking, sleeping, climbing); gravity, jumping and its attributes.
package net.minecraft.world.entity

import net.minecraft.core.Holder
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.entity.ai.attributes.AttributeInstance
import net.minecraft.world.phys.Vec3
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction

open class LivingEntity(type: EntityType<*>) : Entity(type) {
    @JvmField var yBodyRot = 0f
    @JvmField var yBodyRotO = 0f
    @JvmField var yHeadRot = 0f
    @JvmField var yHeadRotO = 0f
    @JvmField var hurtTime = 0
    @JvmField var deathTime = 0
    @JvmField var swinging = false
    /** Ticks into the arm swing; -1 on the tick a swing starts. */
    @JvmField var swingTime = 0
    @JvmField var swingingArm: net.minecraft.world.InteractionHand? = null
    @JvmField var attackAnim = 0f
    @JvmField var oAttackAnim = 0f
    @JvmField val walkAnimation = WalkAnimationState()
    @JvmField var fallFlyTicks = 0
    @JvmField var swimAmount = 0f
    @JvmField var swimAmountO = 0f
    @JvmField var autoSpinAttack = false
    @JvmField var blocking = false
    @JvmField var climbing = false
    @JvmField var mainArm = HumanoidArm.RIGHT
    private var sleepingPos: BlockPos? = null

    override fun isPickable(): Boolean = !isRemoved()

    fun isFallFlying(): Boolean = fallFlyTicks > 0

    /** The head's turn and the pitch at [partialTicks] into the tick. */
    override fun getViewYRot(partialTicks: Float): Float = if (partialTicks == 1f) yHeadRot else yHeadRotO + (yHeadRot - yHeadRotO) * partialTicks
    override fun getViewXRot(partialTicks: Float): Float = if (partialTicks == 1f) xRot else xRotO + (xRot - xRotO) * partialTicks

    /** Dying: its death animation has begun. */
    val isDeadOrDying: Boolean get() = deathTime > 0

    /** Intermediary names of [deathTime] and [isDeadOrDying]. */
    val field_6213: Int get() = deathTime
    fun method_29504(): Boolean = isDeadOrDying

    /** Its eyes are in water: the stand-in counts a body in water as under it. */
    val isUnderWater: Boolean get() = wasTouchingWater

    /** Whether no block stands between its eyes and [other]'s, in the same level. */
    fun hasLineOfSight(other: Entity): Boolean {
        val level = runCatching { level() }.getOrNull() ?: return false
        if (runCatching { other.level() }.getOrNull() !== level) return false
        val from = getEyePosition(1f)
        val to = other.getEyePosition(1f)
        return level.clip(net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).type == net.minecraft.world.phys.HitResult.Type.MISS
    }
    fun getFallFlyingTicks(): Int = fallFlyTicks
    fun getSwimAmount(partialTicks: Float): Float = swimAmountO + (swimAmount - swimAmountO) * partialTicks
    fun isVisuallySwimming(): Boolean = isSwimming()
    fun isAutoSpinAttack(): Boolean = autoSpinAttack
    fun getAttackAnim(partialTicks: Float): Float = oAttackAnim + (attackAnim - oAttackAnim) * partialTicks
    fun isBlocking(): Boolean = blocking
    fun onClimbable(): Boolean = climbing
    fun getMainArm(): HumanoidArm = mainArm
    private var bedOrientation: Direction? = null

    fun isSleeping(): Boolean = sleepingPos != null
    /** The way the bed slept in faces, null when not sleeping. */
    fun getBedOrientation(): Direction? = bedOrientation

    /** Intermediary names of the members above. */
    var field_6283: Float get() = yBodyRot; set(value) { yBodyRot = value }
    var field_6220: Float get() = yBodyRotO; set(value) { yBodyRotO = value }
    var field_6241: Float get() = yHeadRot; set(value) { yHeadRot = value }
    var field_6259: Float get() = yHeadRotO; set(value) { yHeadRotO = value }
    val field_6252: Boolean get() = swinging

    /** Starts an arm swing with [hand] unless one is under way (past its first half it restarts). */
    open fun swing(hand: net.minecraft.world.InteractionHand, updateSelf: Boolean) {
        if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
            swingTime = -1
            swinging = true
            swingingArm = hand
        }
    }

    /** Intermediary name of [swing]. */
    fun method_23667(hand: net.minecraft.world.InteractionHand, updateSelf: Boolean) = swing(hand, updateSelf)
    val field_42108: WalkAnimationState get() = walkAnimation
    fun method_6128(): Boolean = isFallFlying()
    fun method_6003(): Int = getFallFlyingTicks()
    fun method_6024(partialTicks: Float): Float = getSwimAmount(partialTicks)
    fun method_20232(): Boolean = isVisuallySwimming()
    fun method_6123(): Boolean = isAutoSpinAttack()
    fun method_6055(partialTicks: Float): Float = getAttackAnim(partialTicks)
    fun method_6039(): Boolean = isBlocking()
    fun method_6068(): HumanoidArm = getMainArm()
    fun method_18401(): Direction? = getBedOrientation()

    /** Read in Kotlin's property syntax (Mojang's Java getters). */
    @get:JvmName("isFallFlyingProperty")
    val isFallFlying: Boolean get() = isFallFlying()
    @get:JvmName("isSleepingProperty")
    val isSleeping: Boolean get() = isSleeping()

    /** The downward pull each tick, in blocks per tick. */
    val gravity: Double get() = 0.08

    /** Leaps: the upward speed of a jump, the sideways speed kept. */
    fun jumpFromGround() {
        setDeltaMovement(Vec3(deltaMovement.x, 0.42, deltaMovement.z))
    }

    private val attributes = HashMap<Holder<Attribute>, AttributeInstance>()

    /** The entity's instance of [attribute] (every living entity has each one, at its default). */
    fun getAttribute(attribute: Holder<Attribute>): AttributeInstance? = attributes.getOrPut(attribute) { AttributeInstance(attribute) }

    private companion object {
        /** Ticks an arm swing takes (without haste or mining fatigue). */
        const val SWING_DURATION = 6
    }
}
