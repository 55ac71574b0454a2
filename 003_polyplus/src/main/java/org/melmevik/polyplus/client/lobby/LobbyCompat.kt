/*
 * Collects the lobby's calls into the game's classes behind short functions that take levels,
 * positions, renderers and the client, so callers depend on one object. A volatile flag is raised
 * only while quietly runs its block, and quietConnection reads it back for Java callers. The two
 * renderer hooks are looked up by reflection once, on first use. lightReady then calls whichever
 * of them resolved, so either, both or neither may fire.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.jvm.JvmStatic
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executor

import net.minecraft.class_1297
import net.minecraft.class_155
import net.minecraft.class_1923
import net.minecraft.class_2338
import net.minecraft.class_243
import net.minecraft.class_2487
import net.minecraft.class_2535
import net.minecraft.class_2586
import net.minecraft.class_2598
import net.minecraft.class_276
import net.minecraft.class_2806
import net.minecraft.class_2826
import net.minecraft.class_310
import net.minecraft.class_4184
import net.minecraft.class_638
import net.minecraft.class_757
import net.minecraft.class_761

import org.melmevik.polyplus.mixin.client.access.ConnectionAccessor

/**
 * Minecraft calls used by the lobby, plus optional light hooks into Sodium and VulkanMod.
 */
object LobbyCompat {
    /** Status handed to Sodium's chunk tracker once a chunk has light. */
    private const val SODIUM_HAS_LIGHT_DATA = 2

    /** Status handed to VulkanMod's chunk status map once a chunk has light. */
    private const val VULKANMOD_LIGHT_READY: Byte = 2
    /**
     * Caps drainLight's loop, so a light engine that keeps reporting pending work still lets the
     * caller return after 64 passes.
     */
    private const val MAX_LIGHT_PASSES = 64

    /**
     * Volatile so a thread polling quietConnection sees the value written by the thread running
     * quietly.
     */
    @Volatile
    private var quiet = false

    /** True while [quietly] runs its block. */
    @JvmStatic
    fun quietConnection(): Boolean = quiet

    /**
     * Returns the block's result. The finally clears the flag even when the block throws, and a
     * nested call clears it as soon as its inner block ends.
     */
    fun <T> quietly(block: () -> T): T {
        quiet = true
        try {
            return block()
        } finally {
            quiet = false
        }
    }

    /**
     * The cast to ConnectionAccessor relies on that mixin being applied, or it throws
     * ClassCastException. It sets a loopback address with port 0.
     */
    fun offlineConnection(): class_2535 = class_2535(class_2598.field_11942).apply {
        (this as ConnectionAccessor).`polyplus$setAddress`(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    }

    fun blockAt(point: class_243): class_2338 = class_2338.method_49638(point)

    fun blockAt(x: Double, y: Double, z: Double): class_2338 = class_2338.method_49637(x, y, z)

    fun between(from: class_2338, to: class_2338): Iterable<class_2338> = class_2338.method_10097(from, to)

    /**
     * Compiles only because class_310 is itself an Executor, so the client object is returned
     * unchanged.
     */
    fun mainExecutor(mc: class_310): Executor = mc

    fun gameTime(level: class_638): Long = level.method_75260()

    fun removeEntity(level: class_638, entity: class_1297) {
        // Removes by the value of entity.method_5628() rather than by passing the entity object.
        level.method_2945(entity.method_5628(), class_1297.class_5529.field_26999)
    }

    fun mouseX(mc: class_310): Double = mc.field_1729.method_1603()

    fun mouseY(mc: class_310): Double = mc.field_1729.method_1604()

    /** Every chunk rendered and at least one section drawn. */
    fun sectionsDone(mc: class_310): Boolean = mc.field_1769.method_3281() &&
        levelSink(mc).method_3246() > 0

    /**
     * The same count that sectionsDone compares against zero.
     */
    fun renderedSections(mc: class_310): Int =
        levelSink(mc).method_3246()

    /** Resolved reflectively; null when Sodium isn't installed. */
    private val sodiumTracker: Pair<Method, Method>? by lazy {
        // runCatching turns a missing class or method into null, which disables the hook instead
        // of failing. Being lazy, that null is cached after the first lookup.
        runCatching {
            val holder = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder")
            val tracker = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTracker")
            // "get" is later invoked with a null receiver, as a static method taking the level.
            holder.getMethod("get", class_638::class.java) to
                tracker.getMethod("onChunkStatusAdded", Int::class.java, Int::class.java, Int::class.java)
        }.getOrNull()
    }

    /** Resolved reflectively; null when VulkanMod isn't installed. */
    private val vulkanModStatus: Pair<Field, Method>? by lazy {
        // INSTANCE is read as a static field, and setChunkStatus is called on the object it holds.
        runCatching {
            val map = Class.forName("net.vulkanmod.render.chunk.ChunkStatusMap")
            map.getField("INSTANCE") to
                map.getMethod("setChunkStatus", Int::class.java, Int::class.java, Byte::class.java)
        }.getOrNull()
    }

    /** A no-op where neither renderer is installed. */
    fun lightReady(level: class_638, x: Int, z: Int) {
        // The tracker returned for this level is the receiver of onChunkStatusAdded, called with
        // x, z and SODIUM_HAS_LIGHT_DATA.
        sodiumTracker?.let { (getTracker, addedMethod) ->
            addedMethod(getTracker(null, level), x, z, SODIUM_HAS_LIGHT_DATA)
        }
        // Runs independently of the Sodium branch, so with both installed both are notified.
        vulkanModStatus?.let { (instance, set) ->
            set(instance.get(null), x, z, VULKANMOD_LIGHT_READY)
        }
    }

    /** Runs pending light updates, at most [MAX_LIGHT_PASSES] times. */
    fun drainLight(level: class_638) {
        val lightEngine = level.method_22336()
        var passes = 0
        // The pending check runs first, so passes only grows when work remains. The post-increment
        // compares the old value, which allows runs for passes 0 through 63, 64 at most.
        while (lightEngine.method_15518() && passes++ < MAX_LIGHT_PASSES) {
            lightEngine.method_15516()
        }
    }

    /**
     * Visits a square of (2·radius+1)² chunk coordinates, for example 25 for radius 2. A negative
     * radius gives empty ranges and visits none.
     */
    fun requeueChunks(mc: class_310, level: class_638, centerX: Int, centerZ: Int, radius: Int) {
        val cache = level.method_2935()
        for (x in centerX - radius..centerX + radius) {
            for (z in centerZ - radius..centerZ + radius) {
                // Coordinates for which the cache returns null are skipped.
                val chunk = cache.method_2857(x, z, class_2806.field_12803, false) ?: continue
                mc.field_1769.method_65201(chunk.method_12004())
            }
        }
    }

    fun containers(level: class_638): LobbyContainers = LobbyContainers(level.method_74142())

    fun copySection(section: class_2826): class_2826 = section.method_61771()

    fun levelSink(mc: class_310): class_761 =
        mc.field_1769

    fun camera(renderer: class_757): class_4184 = renderer.method_19418()

    fun mainTarget(renderer: class_757): class_276 = class_310.method_1551().method_1522()

    fun clockTime(level: class_638): Long = level.method_8532()

    fun setGameTime(level: class_638, time: Long) {
        // Passes the current clockTime back unchanged, so only the first value moves. This mirrors
        // setDayTime.
        level.method_29089(time, level.method_8532(), false)
    }

    /**
     * Passes the current game time back so only the second value changes.
     */
    fun setDayTime(level: class_638, time: Long) {
        level.method_29089(level.method_75260(), time, false)
    }

    fun chunkOf(pos: class_2338): class_1923 = class_1923(pos)

    /**
     * LobbyCopyView keys its columns with this packing, so both sides must pack the same way.
     */
    fun chunkKey(x: Int, z: Int): Long = class_1923.method_8331(x, z)

    fun blockEntityPos(chunk: class_1923, tag: class_2487): class_2338 = class_2586.method_38239(chunk, tag)

    fun snapEntity(entity: class_1297, pos: class_243, yaw: Float) {
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0f)
    }

    /**
     * Both versions are read from the same class_155.method_16673() result.
     */
    fun dataVersion(): Int = class_155.method_16673().comp_4026().comp_4038()

    fun protocolVersion(): Int = class_155.method_16673().comp_4027()

    fun project(renderer: class_757, point: class_243, fov: Float): class_243 = renderer.method_70778(point)

    fun cameraPosition(renderer: class_757): class_243 =
        camera(renderer).method_71156()
}
