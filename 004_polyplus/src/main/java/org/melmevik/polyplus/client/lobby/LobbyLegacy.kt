/*
 * Gives the lobby code short Kotlin names for members of the game's client classes: block states,
 * positions, vectors, entities, biomes, levels and the client object. Most members forward
 * straight to one field or method of the receiver. A few compute their own result: the
 * collision-top table, vector scaling and lerp, Manhattan distance and the downward height scan.
 * The level bounds are fixed constants rather than values read from the level. Nothing is stored
 * here, so every read and write goes to the receiver.
 */
package org.melmevik.polyplus.client.lobby

import java.io.File
import java.util.UUID
import kotlin.math.abs

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03140863 as GameRenderer
import net.minecraft.unmapped.C_10672040 as LiquidBlock
import net.minecraft.unmapped.C_15815210 as BlockState
import net.minecraft.unmapped.C_16190149 as ParticleEngine
import net.minecraft.unmapped.C_16195607 as SoulSandBlock
import net.minecraft.unmapped.C_19120995 as FenceGateBlock
import net.minecraft.unmapped.C_19265696 as SnowLayerBlock
import net.minecraft.unmapped.C_24384787 as LevelRenderer
import net.minecraft.unmapped.C_28105876 as Biome
import net.minecraft.unmapped.C_28786548 as Direction
import net.minecraft.unmapped.C_29144146 as IntegratedServer
import net.minecraft.unmapped.C_32594356 as BlockPos
import net.minecraft.unmapped.C_32594356.C_55814880 as MutableBlockPos
import net.minecraft.unmapped.C_34267874 as MultiPlayerGameMode
import net.minecraft.unmapped.C_34399650 as Level
import net.minecraft.unmapped.C_42232651 as Entity
import net.minecraft.unmapped.C_46108969 as BlockGetter
import net.minecraft.unmapped.C_57199446 as FarmlandBlock
import net.minecraft.unmapped.C_60248056 as TrapDoorBlock
import net.minecraft.unmapped.C_64823218 as SlabBlock
import net.minecraft.unmapped.C_74425583 as LivingEntity
import net.minecraft.unmapped.C_75957563 as BedBlock
import net.minecraft.unmapped.C_76792751 as Options
import net.minecraft.unmapped.C_80821451 as DirtPathBlock
import net.minecraft.unmapped.C_81592558 as Block
import net.minecraft.unmapped.C_82146372 as CarpetBlock
import net.minecraft.unmapped.C_89604096 as Material
import net.minecraft.unmapped.C_89914243 as FenceBlock
import net.minecraft.unmapped.C_91543234 as ServerData
import net.minecraft.unmapped.C_92766678 as LightLayer
import net.minecraft.unmapped.C_94584382 as Vec3
import net.minecraft.unmapped.C_97987537 as WallBlock

import org.melmevik.polyplus.mixin.client.access.GameRendererAccessor

/**
 * True only when the block's material is the very same object as Material.f_74758574, since the
 * check compares references with ==.
 */
internal fun BlockState.isAir(): Boolean = m_41958956().m_80029306() == Material.f_74758574

internal val BlockState.lightEmission: Int
    get() = m_41958956().m_27425159()

internal val BlockState.fluidState: LobbyFluid
    get() = LobbyFluid(!m_41958956().m_80029306().m_50164437())

/**
 * The tag decides the match from the block alone, so two states of one block always give the same
 * answer.
 */
internal fun BlockState.`is`(tag: LobbyTag): Boolean = tag.matches(m_41958956())

/**
 * The lava rule runs one way only: a FLOWING_LAVA state matches LAVA, but a LAVA state does not
 * match FLOWING_LAVA.
 */
internal fun BlockState.`is`(other: Block): Boolean = m_41958956() == other || other == LobbyBlocks.LAVA && m_41958956() == LobbyBlocks.FLOWING_LAVA

internal fun BlockState.canBeReplaced(): Boolean = m_41958956().m_80029306().m_12141751()

internal fun Block.defaultBlockState(): BlockState = m_52891069()

internal fun BlockGetter.getFluidState(pos: BlockPos): LobbyFluid = m_77852500(pos).fluidState

/**
 * The level and pos arguments are ignored. The shape is built only from the state's collision top
 * and from whether its block is a LiquidBlock.
 */
internal fun BlockState.getCollisionShape(level: BlockGetter, pos: BlockPos): LobbyShape {
    return LobbyShape(collisionTop(this), m_41958956() is LiquidBlock)
}

// Approximate height of the top of the block's collision box.
private fun collisionTop(state: BlockState): Double {
    // Blocks that fail the material test return 0.0 before the table below is consulted. Snow
    // layers are exempt from that early return, so they reach their own case.
    val block = state.m_41958956()
    val material = block.m_80029306()
    if (!material.m_99009358() && block !is SnowLayerBlock) return 0.0
    return when (block) {
        is SnowLayerBlock -> (block.m_14593609(state) and 7) / 8.0
        is TrapDoorBlock -> if (block.m_07905513()) 1.0 else 0.5
        is CarpetBlock -> 0.0625
        is FarmlandBlock -> 0.9375
        is SoulSandBlock -> 0.875
        is DirtPathBlock -> 0.9375
        is BedBlock -> 0.5625
        is SlabBlock -> 0.5
        is FenceBlock, is WallBlock, is FenceGateBlock -> 1.5
        else -> 1.0
    }
}

/**
 * Scales each component by the same factor. For example, (1, 2, 3) scaled by 0.5 gives (0.5, 1,
 * 1.5).
 */
internal fun Vec3.scale(amount: Double): Vec3 = Vec3(this.f_96140729 * amount, this.f_95060918 * amount, this.f_88390642 * amount)

/**
 * The amount is not clamped. An amount of 0 returns this and 1 returns to; for x going from 0 to
 * 8, an amount of 0.25 gives 2 and 1.5 gives 12.
 */
internal fun Vec3.lerp(to: Vec3, amount: Double): Vec3 {
    return Vec3(
        this.f_96140729 + (to.f_96140729 - this.f_96140729) * amount,
        this.f_95060918 + (to.f_95060918 - this.f_95060918) * amount,
        this.f_88390642 + (to.f_88390642 - this.f_88390642) * amount,
    )
}

internal fun BlockPos.above(amount: Int = 1): BlockPos = m_64154259(amount)

internal fun BlockPos.below(amount: Int = 1): BlockPos = m_95494876(amount)

internal fun BlockPos.relative(direction: Direction): BlockPos = m_39481470(direction)

internal fun BlockPos.offset(dx: Int, dy: Int, dz: Int): BlockPos = m_78204897(dx, dy, dz)

internal fun BlockPos.asLong(): Long = m_14165896()

/**
 * Joins the three coordinate getters in the same order distManhattan uses, separated by a comma
 * and a space.
 */
internal fun BlockPos.toShortString(): String = "${m_32364273()}, ${m_62825721()}, ${m_23514936()}"

/**
 * Sums the absolute difference on each axis. From (0, 0, 0) to (1, -2, 3) this gives 1 + 2 + 3 =
 * 6.
 */
internal fun BlockPos.distManhattan(other: BlockPos): Int = abs(m_32364273() - other.m_32364273()) + abs(m_62825721() - other.m_62825721()) + abs(m_23514936() - other.m_23514936())

/**
 * The JvmName annotations are needed because this setter would otherwise compile to the same JVM
 * signature as the setYRot(Float) extension below, which the compiler rejects as a clash.
 */
internal var Entity.`yRot`: Float
    @JvmName("lobbyYRot") get() = f_80130373
    @JvmName("lobbyPutYRot") set(value) {
        f_80130373 = value
    }

/**
 * Renamed on the JVM for the same reason as yRot, so it does not clash with setXRot.
 */
internal var Entity.`xRot`: Float
    @JvmName("lobbyXRot") get() = f_03549461
    @JvmName("lobbyPutXRot") set(value) {
        f_03549461 = value
    }

/**
 * Reads and writes the same field that setOldPosAndRot fills from the current yaw.
 */
internal var Entity.yRotO: Float
    get() = f_74900774
    set(value) {
        f_74900774 = value
    }

internal var Entity.xRotO: Float
    get() = f_45219594
    set(value) {
        f_45219594 = value
    }

internal var LivingEntity.yBodyRot: Float
    get() = f_21972499
    set(value) {
        f_21972499 = value
    }

internal var LivingEntity.yBodyRotO: Float
    get() = f_14416847
    set(value) {
        f_14416847 = value
    }

internal var LivingEntity.yHeadRot: Float
    get() = f_50412996
    set(value) {
        f_50412996 = value
    }

internal var LivingEntity.yHeadRotO: Float
    get() = f_28781883
    set(value) {
        f_28781883 = value
    }

internal val Entity.`bbHeight`: Float
    get() = f_80245663

internal var Entity.`id`: Int
    get() = m_27036738()
    set(value) {
        m_16450697(value)
    }

internal val Entity.`uuid`: UUID
    get() = m_90846921()

/**
 * Only two poses exist here. The getter reports STANDING whenever the entity is not crouching, and
 * the setter treats any value other than CROUCHING as not crouching.
 */
internal var Entity.`pose`: LobbyPose
    get() = if (m_40164672()) LobbyPose.CROUCHING else LobbyPose.STANDING
    set(value) {
        m_22136189(value == LobbyPose.CROUCHING)
    }

internal fun Entity.position(): Vec3 = Vec3(this.f_78826675, this.f_31030949, this.f_97691941)

internal fun Entity.setPos(x: Double, y: Double, z: Double) {
    m_70517412(x, y, z)
}

internal fun Entity.setPos(pos: Vec3) {
    m_70517412(pos.f_96140729, pos.f_95060918, pos.f_88390642)
}

internal fun Entity.setYRot(value: Float) {
    f_80130373 = value
}

internal fun Entity.setXRot(value: Float) {
    f_03549461 = value
}

/**
 * Copies the current position into two sets of previous-position fields and the current rotation
 * into yRotO and xRotO. Afterwards each old value equals its current value.
 */
internal fun Entity.setOldPosAndRot() {
    f_09368719 = f_78826675
    f_93723721 = f_31030949
    f_84066837 = f_97691941
    f_59999765 = f_78826675
    f_90348373 = f_31030949
    f_88346412 = f_97691941
    f_74900774 = f_80130373
    f_45219594 = f_03549461
}

internal fun Entity.blockPosition(): BlockPos = BlockPos(this)

internal fun Entity.onGround(): Boolean = f_47825615

/**
 * Decided only by whether the field is non-null; isPassenger uses the same test on a different
 * field.
 */
internal fun Entity.isVehicle(): Boolean = f_31600557 != null

internal fun Entity.isPassenger(): Boolean = f_03824457 != null

/**
 * Returns the receiver unchanged.
 */
internal fun Biome.value(): Biome = this

internal val Biome.baseTemperature: Float
    get() = f_44238893

/**
 * The comparison is strict, so a temperature of exactly 0.15 does not count as cold enough.
 */
internal fun Biome.coldEnoughToSnow(pos: BlockPos): Boolean = m_72889265(pos) < 0.15F

/**
 * This bound and the three below ignore the receiver. They describe 16 sections numbered 0 to 15,
 * and 16 × 16 = 256 matches height.
 */
internal val Level.minY: Int
    get() = 0

internal val Level.height: Int
    get() = 256

internal val Level.minSectionY: Int
    get() = 0

internal val Level.maxSectionY: Int
    get() = 15

internal fun Level.hasChunk(chunkX: Int, chunkZ: Int): Boolean = m_42764957().m_25376265(chunkX, chunkZ)

internal fun Level.getBrightness(type: LightLayer, pos: BlockPos): Int = m_15475075(type, pos)

internal fun Level.setBlock(pos: BlockPos, state: BlockState, flags: Int) {
    m_38188749(pos, state, flags)
}

// Scans down from the top of the highest filled section for the first block matching the heightmap type.
internal fun Level.getHeight(type: LobbyHeightmap.Types, x: Int, z: Int): Int {
    // A single mutable position is reused for every y, so the loop allocates only one position
    // however many blocks it checks.
    val chunk = m_41814513(BlockPos(x, 0, z))
    val mutablePos = MutableBlockPos()
    for (y in chunk.m_53229737() + 15 downTo 0) {
        mutablePos.m_53471696(x, y, z)
        val state = chunk.m_92925147(mutablePos)
        // WORLD_SURFACE counts any block that is not air. Every other type shares the second test,
        // which checks two material properties.
        val solid = if (type == LobbyHeightmap.Types.WORLD_SURFACE) !state.isAir()
        else state.m_41958956().m_80029306().m_99009358() || state.m_41958956().m_80029306().m_50164437()
        // Returns the y just above the match, so a top match at y = 63 gives 64. If nothing
        // matches down to y = 0, the result is 0.
        if (solid) return y + 1
    }
    return 0
}

internal var Minecraft.level: Level?
    get() = f_26407825
    set(value) {
        f_26407825 = value
    }

internal var Minecraft.gameMode: MultiPlayerGameMode?
    get() = f_17639899
    set(value) {
        f_17639899 = value
    }

internal val Minecraft.particleEngine: ParticleEngine
    get() = f_49464910

internal val Minecraft.gameDirectory: File
    get() = f_25803373

/**
 * Wraps the Kotlin function in a lambda passed to m_78135006. When and on which thread the task
 * runs is decided by that call.
 */
internal fun Minecraft.execute(task: () -> Unit) {
    m_78135006 { task() }
}

internal val Options.effectiveRenderDistance: Int
    get() = f_97289845

internal val Minecraft.singleplayerServer: IntegratedServer?
    get() = m_37046522()

internal val Minecraft.currentServer: ServerData?
    get() = m_73689431()

internal fun Minecraft.setCameraEntity(entity: Entity?) {
    m_07664876(entity)
}

internal val Minecraft.cameraEntity: Entity?
    get() = m_67314413()

/**
 * Always returns the single LobbyMouseHandler object, whatever the receiver is.
 */
internal val Minecraft.mouseHandler: LobbyMouseHandler
    get() = LobbyMouseHandler

internal val Minecraft.levelRenderer: LevelRenderer
    get() = f_48619021

/**
 * The cast succeeds only if the GameRendererAccessor mixin has been applied to the renderer class;
 * otherwise it throws ClassCastException.
 */
internal fun GameRenderer.setRenderBlockOutline(show: Boolean) {
    (this as GameRendererAccessor).`polyplus$setRenderBlockOutline`(show)
}
