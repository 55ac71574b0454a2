// Stand-in for Minecraft's entity (host class, not rebuilt): a position, a look, a box sized by
// its type, the flags entity picking reads, and its name; it moves against the level's block boxes.
package net.minecraft.world.entity

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

open class Entity(@get:JvmName("typeProperty") val type: EntityType<*>) {
    @get:JvmName("idProperty")
    @set:JvmName("idProperty")
    var id = NEXT_ID.incrementAndGet()

    fun getId(): Int = id

    /** The level the entity is in, once one has taken it (a client player is made in its level). */
    private var level: net.minecraft.world.level.Level? = null

    fun level(): net.minecraft.world.level.Level = checkNotNull(level) { "The entity is in no level" }

    internal fun setLevel(level: net.minecraft.world.level.Level?) {
        this.level = level
    }
    var uuid: UUID = UUID.randomUUID()
        private set
    /** The position, as Kotlin's property syntax reads it (Mojang's Java getters). */
    @get:JvmName("xProperty")
    var x = 0.0
        private set
    @get:JvmName("yProperty")
    var y = 0.0
        private set
    @get:JvmName("zProperty")
    var z = 0.0
        private set
    /** The turn, as Kotlin's property syntax reads and writes it (Mojang's Java getters and setters). */
    @get:JvmName("xRotProperty")
    @set:JvmName("xRotProperty")
    var xRot = 0f

    @get:JvmName("yRotProperty")
    @set:JvmName("yRotProperty")
    var yRot = 0f
    private var removed: RemovalReason? = null
    private var invisible = false
    private var onGround = false
    private var vehicle: Entity? = null
    /** The motion per tick, as Kotlin's property syntax reads and writes it (Mojang's Java getter and setter). */
    @get:JvmName("deltaMovementProperty")
    @set:JvmName("deltaMovementProperty")
    var deltaMovement = Vec3(0.0, 0.0, 0.0)

    /** Ticks lived, and the position and pitch of the tick before (for interpolation). */
    @JvmField var tickCount = 0
    /** Whether the entity moves through blocks. */
    @JvmField var noPhysics = false
    /** Whether the game draws it whatever its distance from the camera. */
    @JvmField var noCulling = false
    @JvmField var xo = 0.0
    @JvmField var yo = 0.0
    @JvmField var zo = 0.0
    @JvmField var xRotO = 0f
    @JvmField var wasTouchingWater = false
    @JvmField var inLava = false
    @JvmField var sprinting = false
    @JvmField var swimming = false
    @JvmField var crouching = false

    /** The pose as Kotlin's property syntax reads and writes it (Mojang's Java getter and setter). */
    @get:JvmName("poseProperty")
    @set:JvmName("poseProperty")
    var pose: Pose = Pose.STANDING

    fun getPose(): Pose = pose

    fun hasPose(pose: Pose): Boolean = this.pose == pose

    /** Eye height in [pose]: lying, swimming and gliding bodies hold their eyes low, a crouch a little lower. */
    fun getEyeHeight(pose: Pose): Float = when (pose) {
        Pose.SLEEPING -> 0.2f
        Pose.SWIMMING, Pose.FALL_FLYING, Pose.SPIN_ATTACK -> 0.4f
        Pose.CROUCHING -> getEyeHeight() * 0.85f
        else -> getEyeHeight()
    }

    /** Intermediary names of [hasPose] and [getEyeHeight] (of a pose); hashed (legacy) name of the id. */
    fun method_41328(pose: Pose): Boolean = hasPose(pose)
    fun method_18381(pose: Pose): Float = getEyeHeight(pose)
    fun m_27036738(): Int = id

    fun setPose(pose: Pose) {
        this.pose = pose
    }

    fun getUUID(): UUID = uuid
    fun setUUID(uuid: UUID) {
        this.uuid = uuid
    }
    fun getType(): EntityType<*> = type
    fun getX(): Double = x
    fun getY(): Double = y
    fun getZ(): Double = z
    fun getBbHeight(): Float = type.height
    fun getXRot(): Float = xRot
    fun getYRot(): Float = yRot
    fun getEyeHeight(): Float = type.height * 0.85f

    fun setPos(x: Double, y: Double, z: Double) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun snapTo(x: Double, y: Double, z: Double, yRot: Float, xRot: Float) {
        setPos(x, y, z)
        this.yRot = yRot
        this.xRot = xRot
    }

    fun blockPosition(): BlockPos = BlockPos.containing(x, y, z)

    /** The turn and the pitch at [partialTicks] into the tick. */
    open fun getViewYRot(partialTicks: Float): Float = if (partialTicks == 1f) yRot else yRotO + (yRot - yRotO) * partialTicks
    open fun getViewXRot(partialTicks: Float): Float = if (partialTicks == 1f) xRot else xRotO + (xRot - xRotO) * partialTicks

    fun getEyePosition(partialTicks: Float): Vec3 = Vec3(x, y + getEyeHeight(), z)

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    fun getViewVector(partialTicks: Float): Vec3 {
        val pitch = Math.toRadians(xRot.toDouble())
        val yaw = Math.toRadians(-yRot.toDouble())
        return Vec3(sin(yaw) * cos(pitch), -sin(pitch), cos(yaw) * cos(pitch))
    }

    fun getBoundingBox(): AABB {
        val half = type.width / 2.0
        return AABB(x - half, y, z - half, x + half, y + type.height, z + half)
    }

    open fun getPickRadius(): Float = 0f
    open fun isPickable(): Boolean = false
    open fun isSpectator(): Boolean = false
    open fun isInvisible(): Boolean = invisible

    open fun isInvisibleTo(player: net.minecraft.world.entity.player.Player): Boolean = isInvisible()

    /** The team its level's scoreboard files it under, if any. */
    fun getTeam(): net.minecraft.world.scores.PlayerTeam? =
        (level as? net.minecraft.client.multiplayer.ClientLevel)?.scoreboard?.getPlayersTeam(scoreboardName)

    /** Intermediary names of [isInvisibleTo], [getTeam], isVehicle and isDiscrete (crouching, for the stand-in). */
    fun method_5756(player: net.minecraft.world.entity.player.Player): Boolean = isInvisibleTo(player)
    fun method_5781(): net.minecraft.world.scores.PlayerTeam? = getTeam()
    fun method_5782(): Boolean = isVehicle
    fun method_21751(): Boolean = isCrouching()
    fun setInvisible(invisible: Boolean) {
        this.invisible = invisible
    }
    fun isRemoved(): Boolean = removed != null

    /** [isRemoved] and [isInvisible] as Kotlin's property syntax reads them. */
    val isRemoved: Boolean @JvmName("isRemovedProperty") get() = isRemoved()
    val isInvisible: Boolean @JvmName("isInvisibleProperty") get() = isInvisible()
    fun remove(reason: RemovalReason) {
        removed = reason
    }

    open fun getName(): Component = Component.translatable(type.getDescriptionId())

    /** [getName] as Kotlin's property syntax reads it. */
    val name: Component @JvmName("nameProperty") get() = getName()

    fun onGround(): Boolean = onGround
    fun setOnGround(onGround: Boolean) {
        this.onGround = onGround
    }
    fun getVehicle(): Entity? = vehicle
    fun isPassenger(): Boolean = vehicle != null

    /** Intermediary names of [getVehicle], [isPassenger], getPassengers and [scoreboardName]'s getter. */
    fun method_5854(): Entity? = getVehicle()
    fun method_5765(): Boolean = isPassenger()
    fun method_5685(): List<Entity> = getPassengers()
    fun method_5820(): String = scoreboardName
    fun hasPassenger(entity: Entity): Boolean = entity.vehicle === this
    @JvmField var onFire = false
    /** Whether it shows burning: on fire and not a spectator. */
    fun displayFireAnimation(): Boolean = onFire && !isSpectator()
    private val passengers = ArrayList<Entity>()

    fun startRiding(vehicle: Entity): Boolean {
        this.vehicle = vehicle
        vehicle.passengers += this
        return true
    }

    /** The entities riding this one, in the order they got on. */
    fun getPassengers(): List<Entity> = passengers
    fun isInWater(): Boolean = wasTouchingWater
    fun isInLava(): Boolean = inLava
    fun isSprinting(): Boolean = sprinting
    fun setSprinting(sprinting: Boolean) {
        this.sprinting = sprinting
    }
    fun isSwimming(): Boolean = swimming
    fun isCrouching(): Boolean = crouching
    fun getDeltaMovement(): Vec3 = deltaMovement
    fun setDeltaMovement(motion: Vec3) {
        deltaMovement = motion
    }
    fun getEyeY(): Double = y + getEyeHeight()

    /** The position between the last tick's and this one's. */
    fun getPosition(partialTicks: Float): Vec3 =
        Vec3(xo + (x - xo) * partialTicks, yo + (y - yo) * partialTicks, zo + (z - zo) * partialTicks)

    enum class RemovalReason { DISCARDED }

    /** Intermediary names of the members above that entity picking calls. */
    fun method_5628(): Int = id
    fun method_5667(): UUID = getUUID()
    fun method_5864(): EntityType<*> = getType()
    fun method_23317(): Double = getX()
    fun method_23318(): Double = getY()
    fun method_23321(): Double = getZ()
    fun method_17682(): Float = getBbHeight()
    fun method_5836(partialTicks: Float): Vec3 = getEyePosition(partialTicks)
    fun method_5828(partialTicks: Float): Vec3 = getViewVector(partialTicks)
    fun method_5829(): AABB = getBoundingBox()
    fun method_5871(): Float = getPickRadius()
    fun method_5863(): Boolean = isPickable()
    fun method_7325(): Boolean = isSpectator()
    fun method_5767(): Boolean = isInvisible()
    fun method_31481(): Boolean = isRemoved()
    fun method_5477(): Component = getName()
    fun method_36455(): Float = getXRot()
    fun method_36454(): Float = getYRot()
    fun method_5751(): Float = getEyeHeight()
    fun method_5799(): Boolean = isInWater()
    fun method_18798(): Vec3 = getDeltaMovement()
    fun method_23320(): Double = getEyeY()
    fun method_30950(partialTicks: Float): Vec3 = getPosition(partialTicks)
    val field_6012: Int get() = tickCount
    var field_6014: Double get() = xo; set(value) { xo = value }
    var field_6036: Double get() = yo; set(value) { yo = value }
    var field_5969: Double get() = zo; set(value) { zo = value }
    var field_6004: Float get() = xRotO; set(value) { xRotO = value }
    var field_5982: Float get() = yRotO; set(value) { yRotO = value }

    /** The position the renderer blends from (intermediary names field_6038/5971/5989). */
    @JvmField var xOld = 0.0
    @JvmField var yOld = 0.0
    @JvmField var zOld = 0.0
    var field_6038: Double get() = xOld; set(value) { xOld = value }
    var field_5971: Double get() = yOld; set(value) { yOld = value }
    var field_5989: Double get() = zOld; set(value) { zOld = value }

    /** Intermediary names of setId, setPos, setYRot, setXRot and level(). */
    fun method_5838(id: Int) { this.id = id }
    fun method_5814(x: Double, y: Double, z: Double) = setPos(x, y, z)
    fun method_36456(yRot: Float) { this.yRot = yRot }
    fun method_36457(xRot: Float) { this.xRot = xRot }
    fun method_37908(): net.minecraft.world.level.Level = level()

    /** Hashed (legacy) names: getUUID and the position. */
    fun m_90846921(): UUID = getUUID()
    val f_78826675: Double get() = x
    val f_31030949: Double get() = y
    val f_97691941: Double get() = z

    /** Members the lobby reads in Kotlin's property syntax (Mojang's Java getters), and the rest it calls. */
    @get:JvmName("bbHeightProperty")
    val bbHeight: Float get() = getBbHeight()

    @get:JvmName("eyeHeightProperty")
    val eyeHeight: Float get() = getEyeHeight()

    @get:JvmName("isPassengerProperty")
    val isPassenger: Boolean get() = isPassenger()

    /** Whether something rides this entity. */
    val isVehicle: Boolean get() = passengers.isNotEmpty()

    @get:JvmName("boundingBoxProperty")
    val boundingBox: AABB get() = getBoundingBox()

    val blockX: Int get() = kotlin.math.floor(x).toInt()

    val blockZ: Int get() = kotlin.math.floor(z).toInt()

    /** The name the scoreboard files this entity under: its id as text (a player's is its name). */
    open val scoreboardName: String get() = getUUID().toString()

    var isSilent = false

    @JvmField var yRotO = 0f

    fun position(): Vec3 = Vec3(x, y, z)

    /** The previous tick's place and turn become this tick's (no movement to blend between). */
    fun setOldPosAndRot() {
        xo = x
        yo = y
        zo = z
        xRotO = xRot
        yRotO = yRot
    }

    /** One game tick of the entity; the stand-in's entities move only as the code moves them. */
    open fun tick() {}

    /** Saves the entity (its type, place and turn) as a passenger would be: false when it is a passenger or its type is not saved. */
    fun saveAsPassenger(output: net.minecraft.world.level.storage.TagValueOutput): Boolean {
        if (isPassenger() || !type.canSerialize()) return false
        output.putString("id", EntityType.getKey(type).toString())
        output.putDouble("x", x)
        output.putDouble("y", y)
        output.putDouble("z", z)
        output.putFloat("yRot", yRot)
        output.putFloat("xRot", xRot)
        return true
    }

    /** Reads back what [saveAsPassenger] wrote. */
    fun load(input: net.minecraft.world.level.storage.TagValueInput) {
        snapTo(input.getDoubleOr("x", 0.0), input.getDoubleOr("y", 0.0), input.getDoubleOr("z", 0.0), input.getFloatOr("yRot", 0f), input.getFloatOr("xRot", 0f))
    }

    /** Read in Kotlin's property syntax (Mojang's Java getters). */
    @get:JvmName("isInLavaProperty")
    val isInLava: Boolean get() = isInLava()
    @get:JvmName("isSwimmingProperty")
    val isSwimming: Boolean get() = isSwimming()
    @get:JvmName("isSpectatorProperty")
    val isSpectator: Boolean get() = isSpectator()

    /** Whether the last [move] was stopped sideways, or up or down. */
    @JvmField var horizontalCollision = false
    @JvmField var verticalCollision = false

    /** How high the entity steps up onto a block while it moves. */
    open fun maxUpStep(): Float = 0.6f

    fun setPos(pos: Vec3) = setPos(pos.x, pos.y, pos.z)

    fun distanceToSqr(x: Double, y: Double, z: Double): Double {
        val dx = this.x - x
        val dy = this.y - y
        val dz = this.z - z
        return dx * dx + dy * dy + dz * dz
    }

    open fun distanceToSqr(pos: Vec3): Double = distanceToSqr(pos.x, pos.y, pos.z)

    fun distanceToSqr(entity: Entity): Double = distanceToSqr(entity.x, entity.y, entity.z)

    /** Intermediary name of [distanceToSqr] to an entity. */
    fun method_5858(entity: Entity): Double = distanceToSqr(entity)

    /** Drawn when the camera at ([x], [y], [z]) is within 64 times its box's mean edge. */
    open fun shouldRender(x: Double, y: Double, z: Double): Boolean {
        val box = getBoundingBox()
        val size = (box.maxX - box.minX + box.maxY - box.minY + box.maxZ - box.minZ) / 3.0 * 64.0
        return distanceToSqr(x, y, z) < size * size
    }

    /**
     * Moves by [delta], stopped by the level's block boxes (as in Minecraft: up or down first, then
     * along x, then z), and records which way it collided; with no level or with [noPhysics] it moves freely.
     */
    open fun move(type: MoverType, delta: Vec3) {
        val level = if (noPhysics) null else runCatching { level() }.getOrNull()
        val boxes = (level as? net.minecraft.client.multiplayer.ClientLevel)
            ?.getBlockCollisions(this, getBoundingBox().expandTowards(delta.x, delta.y, delta.z))?.flatMap { it.toAabbs() }.orEmpty()
        val box = getBoundingBox()
        val dy = boxes.fold(delta.y) { d, b -> clip(d, 1, box, b, 0.0, 0.0) }
        val dx = boxes.fold(delta.x) { d, b -> clip(d, 0, box, b, 0.0, dy) }
        val dz = boxes.fold(delta.z) { d, b -> clip(d, 2, box, b, dx, dy) }
        horizontalCollision = dx != delta.x || dz != delta.z
        verticalCollision = dy != delta.y
        if (verticalCollision && delta.y < 0) setOnGround(true) else if (dy != 0.0) setOnGround(false)
        setPos(x + dx, y + dy, z + dz)
    }

    /** [d] along [axis] (0 x, 1 y, 2 z) for [box] moved by ([ox], [oy]) first, cut short where it would enter [block]. */
    private fun clip(d: Double, axis: Int, box: AABB, block: AABB, ox: Double, oy: Double): Double {
        val low = doubleArrayOf(box.minX + ox, box.minY + oy, box.minZ)
        val high = doubleArrayOf(box.maxX + ox, box.maxY + oy, box.maxZ)
        val blockLow = doubleArrayOf(block.minX, block.minY, block.minZ)
        val blockHigh = doubleArrayOf(block.maxX, block.maxY, block.maxZ)
        for (other in 0..2) if (other != axis && (high[other] <= blockLow[other] + 1e-7 || low[other] >= blockHigh[other] - 1e-7)) return d
        return when {
            d > 0 && high[axis] <= blockLow[axis] + 1e-7 -> minOf(d, blockLow[axis] - high[axis])
            d < 0 && low[axis] >= blockHigh[axis] - 1e-7 -> maxOf(d, blockHigh[axis] - low[axis])
            else -> d
        }
    }

    private companion object {
        val NEXT_ID = AtomicInteger()
    }
}
