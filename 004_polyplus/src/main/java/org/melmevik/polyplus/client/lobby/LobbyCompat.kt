package org.melmevik.polyplus.client.lobby

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executor

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_00535600 as Ticker
import net.minecraft.unmapped.C_03140863 as GameRenderer
import net.minecraft.unmapped.C_05587068 as ClientConnection
import net.minecraft.unmapped.C_06196994 as RenderTarget
import net.minecraft.unmapped.C_15815210 as BlockState
import net.minecraft.unmapped.C_16190149 as ParticleEngine
import net.minecraft.unmapped.C_24384787 as WorldRenderer
import net.minecraft.unmapped.C_32594356 as BlockPos
import net.minecraft.unmapped.C_34399650 as Level
import net.minecraft.unmapped.C_35369014 as PacketFlow
import net.minecraft.unmapped.C_42232651 as Entity
import net.minecraft.unmapped.C_53395757 as ParticleTypes
import net.minecraft.unmapped.C_57778754 as Rig
import net.minecraft.unmapped.C_64041439 as ClientLevel
import net.minecraft.unmapped.C_81592558 as Block
import net.minecraft.unmapped.C_88014908 as RigListener
import net.minecraft.unmapped.C_94584382 as Vec3
import net.minecraft.unmapped.C_97313606 as ChunkPos

import org.lwjgl.input.Mouse
import org.melmevik.polyplus.mixin.client.access.ConnectionAccessor
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor
import org.melmevik.polyplus.mixin.client.access.WorldRendererAccessor

/**
 * Version-specific Minecraft calls used by the lobby code, gathered in one place.
 */
object LobbyCompat {
    /**
     * Same number as protocolVersion(), but the two are separate; changing one leaves the other at
     * 47.
     */
    private const val LEGACY_DATA_VERSION = 47
    /**
     * Passed in the first velocity slot (the one blockDust fills with vx), so every snowflake
     * drifts the same way along x as it falls.
     */
    private const val SNOW_LIFE = 0.015

    /** The block position at an entity's feet. */
    fun feet(entity: Entity): BlockPos = BlockPos(entity)

    /** A block's position at a point. */
    fun blockAt(point: Vec3): BlockPos = BlockPos(point)

    /** The last camera pose handed to [pose]. */
    private var cameraPoint = Vec3(0.0, 0.0, 0.0)
    /**
     * Defaults until the first pose call: looking along +z, +x to the right, 70 degree fov.
     */
    private var viewLook = Vec3(0.0, 0.0, 1.0)
    private var viewRight = Vec3(1.0, 0.0, 0.0)
    private var viewFov = 70f

    /** The block at coordinates. */
    fun blockAt(x: Double, y: Double, z: Double): BlockPos = BlockPos(x, y, z)

    /** Block positions from one corner to the other. */
    fun between(from: BlockPos, to: BlockPos): Iterable<BlockPos> = BlockPos.m_81842564(from, to)

    /** The vanilla world renderer. */
    fun levelSink(mc: Minecraft): WorldRenderer = mc.f_48619021

    /** The main framebuffer; the renderer argument is not used. */
    fun mainTarget(renderer: GameRenderer): RenderTarget = Minecraft.m_20213497().m_17688331()

    /** Sets the level's game time. */
    fun setGameTime(level: Level, time: Long) {
        level.m_66891909(time)
    }

    fun setDayTime(level: Level, time: Long) {
        level.m_44107872(time)
    }

    /** The level's clock time. */
    fun clockTime(level: Level): Long = level.m_08839739()

    /** The chunk coordinate holding a block position. */
    fun chunkOf(pos: BlockPos): ChunkPos = ChunkPos(pos.m_32364273() shr 4, pos.m_23514936() shr 4)

    /** The packed key for a chunk column. */
    fun chunkKey(x: Int, z: Int): Long = ChunkPos.m_72770831(x, z)

    /** Places an entity at a spot with a facing and level pitch. */
    fun snapEntity(entity: Entity, pos: Vec3, yaw: Float) {
        entity.m_12877971(pos.f_96140729, pos.f_95060918, pos.f_88390642, yaw, 0f)
    }

    /** The legacy data version. */
    fun dataVersion(): Int = LEGACY_DATA_VERSION

    /**
     * A literal, not LEGACY_DATA_VERSION, so the two values can differ if only one is edited.
     */
    fun protocolVersion(): Int = 47

    /** Records the camera pose (eye position and axes) and hands the axes to the legacy renderer. */
    fun pose(rig: Entity, look: Vec3, right: Vec3, fov: Float) {
        // Y is the rig's feet height plus its eye offset, so project() measures from the eye, not
        // the feet.
        cameraPoint = Vec3(rig.f_78826675, rig.f_31030949 + rig.m_75246573(), rig.f_97691941)
        viewLook = look
        viewRight = right
        viewFov = fov
        // Up is derived from right and look rather than passed in; project() derives it the same
        // way, so both agree.
        val up = right.m_19123419(look)
        LobbyLegacyRender.pose(floats(look), floats(right), floats(up))
    }

    /**
     * Narrowed to float for the legacy renderer; the stored Vec3 axes keep full double precision.
     */
    private fun floats(vector: Vec3): FloatArray =
        floatArrayOf(vector.f_96140729.toFloat(), vector.f_95060918.toFloat(), vector.f_88390642.toFloat())

    /** The camera position last recorded by [pose]. */
    fun cameraPosition(renderer: GameRenderer): Vec3 = cameraPoint

    /** Projects a point onto the camera plane as normalised screen offsets (x, y, 0). */
    fun project(renderer: GameRenderer, point: Vec3, fov: Float): Vec3 {
        val mc = Minecraft.m_20213497()
        // Width over height, e.g. 1920 / 1080 ≈ 1.78; the height is held at 1 or more so a
        // zero-height window cannot divide by zero.
        val aspect = mc.f_31800787.toDouble() / mc.f_74192110.coerceAtLeast(1)
        // For fov 70 this is tan(35°) ≈ 0.70.
        val tanHalf = Math.tan(Math.toRadians(fov / 2.0))
        val up = viewRight.m_19123419(viewLook)
        val offset = point.m_70240096(cameraPoint)
        // Held at 0.1 or more so points at or behind the camera do not divide by zero or flip
        // sign; they land far off-screen instead.
        val depth = offset.m_99608463(viewLook).coerceAtLeast(0.1)
        // A point 10 ahead and 7 along up gives y = 7 / (10 * 0.70) = 1.0, the screen edge; 0 is
        // the centre.
        return Vec3(
            offset.m_99608463(viewRight) / (depth * tanHalf * aspect),
            offset.m_99608463(up) / (depth * tanHalf),
            0.0
        )
    }

    /** Whether a connection is open while no world is loaded yet. */
    fun joiningWorld(mc: Minecraft): Boolean =
        mc.f_26407825 == null && (mc as MinecraftAccessor).`polyplus$getConnection`()?.m_89401393() == true

    /** The cursor position in window pixels, y counted from the top. */
    fun mouseX(mc: Minecraft): Double = Mouse.getX().toDouble()

    /**
     * LWJGL counts Mouse.getY() from the bottom of the window, so it is flipped against the window
     * height.
     */
    fun mouseY(mc: Minecraft): Double = (mc.f_74192110 - Mouse.getY()).toDouble()

    /** Whether the world renderer has no dirty chunks left. */
    fun sectionsDone(mc: Minecraft): Boolean =
        (mc.f_48619021 as WorldRendererAccessor).`polyplus$dirtyChunks`().isEmpty()

    /** The world renderer's chunk debug info. */
    fun renderedSections(mc: Minecraft): String = mc.f_48619021.m_38481617()

    /** Creates the camera rig entity for a level. */
    fun createRig(mc: Minecraft, level: Level, listener: RigListener): Rig =
        Rig(mc, level as ClientLevel, listener, Ticker())

    /** Spawns a block dust particle for a block state. */
    fun blockDust(engine: ParticleEngine, state: BlockState, x: Double, y: Double, z: Double,
                  vx: Double, vy: Double, vz: Double) {
        // The block state goes in as the particle's extra argument after conversion by
        // Block.m_27505127.
        engine.m_10518121(ParticleTypes.f_36623439.m_95688027(), x, y, z, vx, vy, vz, Block.m_27505127(state))
    }

    /** Spawns a single snowflake particle. */
    fun snowflake(engine: ParticleEngine, x: Double, y: Double, z: Double) {
        engine.m_10518121(ParticleTypes.f_85514013.m_95688027(), x, y, z, SNOW_LIFE, -0.035, 0.01)
    }

    /** A client connection stamped with a loopback address for offline use. */
    fun offlineConnection(): ClientConnection {
        val connection = ClientConnection(PacketFlow.f_38007858)
        (connection as ConnectionAccessor).`polyplus$setAddress`(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        return connection
    }

    /** Runs tasks on the client thread. */
    fun mainExecutor(mc: Minecraft): Executor = Executor { task -> mc.m_78135006(task) }

    /** The level's current game time. */
    fun gameTime(level: Level): Long = level.m_13949261()

    /** Removes an entity from the level. */
    fun removeEntity(level: Level, entity: Entity) {
        level.m_28736857(entity)
    }
}
