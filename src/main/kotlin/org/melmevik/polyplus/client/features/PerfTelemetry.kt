/*
 * Turns frame-end events into periodic performance reports. initialize hooks onFrame, which tracks
 * entering and leaving a world, gates sampling and adds each frame gap to a shared histogram and
 * counters. flush turns those into a Window, clears them, and hands the Window to upload on an IO
 * coroutine. upload joins it with lazily gathered hardware, mod and settings details and posts it.
 * All sampling state is read and written only from onFrame, reset and flush; upload sees only the
 * immutable Window, Settings and the lazy values.
 */
package org.melmevik.polyplus.client.features

import java.lang.management.ManagementFactory
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.metadata.ModOrigin
import net.minecraft.class_310

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandlerZ
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.polyplus.PolyPlusConstants
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.lobby.LobbySky
import org.melmevik.polyplus.client.network.http.postAuthorized
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.privacy.PrivacyConsent

import oshi.SystemInfo

/**
 * Opt-in performance telemetry: samples client frame times while the player is
 * in a world and uploads the window's statistics to `/account/perf` together
 * with hardware and software details.
 *
 * Frame times are recorded in a fixed histogram rather than a raw sample list,
 * so the cost is allocation-free and bounded. Leaving the world, an unfocused
 * window, an open screen or an AFK throttle stop sampling, and a new world
 * session waits [WARMUP_NANOS] before sampling again. Buffered samples are
 * dropped when consent is missing or the account changes.
 */
object PerfTelemetry {
    private val logger = LogManager.getLogger("PolyPlus/PerfTelemetry")

    // Histogram layout: 50 µs buckets below 50 ms, then 1 ms buckets up to
    // MAX_FRAME_NANOS.
    private const val FINE_NANOS = 50_000L
    /**
     * 50 ms equals FINE_BUCKETS × FINE_NANOS (1,000 × 50 µs), so the fine range ends exactly where
     * the coarse buckets start.
     */
    private const val FINE_LIMIT_NANOS = 50_000_000L
    private const val COARSE_NANOS = 1_000_000L
    /**
     * Frame gaps at or above this (2 s) are dropped in onFrame rather than clamped into the last
     * bucket.
     */
    private const val MAX_FRAME_NANOS = 2_000_000_000L
    private const val FINE_BUCKETS = 1_000
    /**
     * Evaluates to 1,000 + (2,000,000,000 − 50,000,000) / 1,000,000 = 1,000 + 1,950 = 2,950
     * buckets.
     */
    private const val BUCKETS = FINE_BUCKETS + ((MAX_FRAME_NANOS - FINE_LIMIT_NANOS) / COARSE_NANOS).toInt()
    /**
     * 15 s after world entry, a 300 s target window, and a 60 s minimum before an early flush on
     * leaving the world.
     */
    private const val WARMUP_NANOS = 15_000_000_000L
    private const val REPORT_NANOS = 300_000_000_000L
    private const val MIN_REPORT_NANOS = 60_000_000_000L

    private val histogram = IntArray(BUCKETS)
    private var frames = 0
    private var sampledNanos = 0L
    /**
     * Zero means there is no previous frame, so the next sampled frame only seeds this value and
     * records nothing.
     */
    private var lastFrameNanos = 0L
    /**
     * Zero means not in a world; any other value is the System.nanoTime() of the most recent world
     * entry.
     */
    private var inWorldSince = 0L
    /**
     * Zero means no flush has produced an upload yet, which lets the first exit flush through
     * regardless of timing.
     */
    private var lastUploadNanos = 0L
    /**
     * Decided once per world entry from consent; a consent change takes effect at the next entry.
     */
    private var sampling = false
    /** Account the current sampling window belongs to; a different one means the
     *  buffered samples spanned the account switch and must be discarded. */
    private var windowAccount: UUID? = null

    /** GPU name, looked up on world entry until a lookup succeeds. */
    @Volatile
    private var gpu: String? = null

    /**
     * Computed on first use, which is inside upload on the IO dispatcher; ramMb is null if the
     * bean cannot be cast.
     */
    private val hardware: Hardware by lazy {
        val cpu = cpuName()
        val cores = Runtime.getRuntime().availableProcessors()
        val ramMb = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize / MB
        }.getOrNull()
        Hardware(cpu, cores, ramMb)
    }

    // Top-level mods loaded from a path (no nested jars or built-in
    // pseudo-mods), reported as id to version.
    private val mods: Map<String, String> by lazy {
        // Only mods with no containing mod and a PATH origin qualify, so jar-in-jar entries and
        // built-in entries are excluded.
        FabricLoader.getInstance().allMods
            .filter {
                it.containingMod.isEmpty() &&
                    it.origin.kind == ModOrigin.Kind.PATH
            }
            .associate { it.metadata.id to it.metadata.version.friendlyString }
    }

    /** Hex SHA-256 of [mods], identical for every client running the same mods. */
    val packHash: String by lazy {
        // Uses the filtered mods map, so built-in entries never affect the hash.
        packHash(mods)
    }

    /** Set once an upload carrying the mod map succeeded; later reports omit it. */
    @Volatile
    private var modsSent = false

    /**
     * Counts every top-level mod without the PATH filter used for mods, so this can exceed the
     * size of the mods map.
     */
    private val modCount: Int by lazy {
        FabricLoader.getInstance().allMods.count { it.containingMod.isEmpty() }
    }

    /** Reads Iris's shader-pack state reflectively; null when Iris is absent. */
    private val irisInUse: (() -> Boolean)? by lazy {
        // Any lookup failure, such as the class or a method being missing, yields null; the
        // returned lambda may still throw later, which upload catches.
        runCatching {
            val api = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
            val instance = api.getMethod("getInstance").invoke(null)
            val inUse = api.getMethod("isShaderPackInUse")
            ({ inUse.invoke(instance) as Boolean })
        }.getOrNull()
    }

    /** Samples a frame at the end of every framebuffer render. */
    fun initialize() {
        // Each frame-end event drives exactly one onFrame call; all sampling logic runs from here.
        PerfTelemetryInitializeEventHandler {
            onFrame()
            false
        }.register()
    }

    /**
     * flush checks this at flush time, so a window is discarded if consent was revoked while it
     * was being sampled.
     */
    fun enabled(): Boolean = PolyPlusConfig.performanceTelemetry && PrivacyConsent.allowsOnlineServices()

    private fun onFrame() {
        // lastFrameNanos is cleared too, so the time spent disabled is not recorded as one long
        // frame when the setting returns.
        if (!PolyPlusConfig.performanceTelemetry) {
            // Drop any buffered samples once the setting is turned off.
            if (frames != 0) reset()
            lastFrameNanos = 0L
            return
        }
        val now = System.nanoTime()

        // Leaving the world ends the session; flush the window on the way out if
        // enough has been sampled and no upload happened recently.
        val playing = class_310.method_1551().field_1724 != null
        if (!playing) {
            if (inWorldSince != 0L) {
                inWorldSince = 0L
                // For example, 90 s sampled with the last upload two minutes ago does not flush;
                // the samples stay buffered and carry into the next session if the account and
                // consent still match.
                if (sampledNanos >= MIN_REPORT_NANOS &&
                    (lastUploadNanos == 0L || now - lastUploadNanos >= REPORT_NANOS)) flush()
            }
            // The time spent outside a world is not counted as a frame.
            lastFrameNanos = 0L
            return
        }

        if (inWorldSince == 0L) {
            inWorldSince = now
            // Retried on every world entry until a lookup returns non-null; a failure just leaves
            // it null.
            if (gpu == null) gpu = runCatching { LobbySky.gpuName() }.getOrNull()
            sampling = PrivacyConsent.allowsOnlineServices()
            // Samples without consent or from another account are discarded.
            val account = ClientPlatform.localPlayerUuid()
            // When neither condition holds, the previous session's samples are kept and keep
            // accumulating toward REPORT_NANOS.
            if (!sampling || account != windowAccount) reset()
            windowAccount = account
        }
        // Warmup is measured from inWorldSince, so every fresh world entry skips its first 15 s of
        // frames.
        if (!sampling || now - inWorldSince < WARMUP_NANOS || !ClientPlatform.windowFocused() ||
            ClientPlatform.currentScreen() != null || AfkProfiler.idleThrottled()) {
            // The gap until sampling resumes must not count as a frame.
            lastFrameNanos = 0L
            return
        }

        val last = lastFrameNanos
        lastFrameNanos = now
        // The first frame after any pause only records its timestamp.
        if (last == 0L) return
        val delta = now - last
        // A zero or negative gap, or a stall of 2 s or more, is dropped without touching the
        // histogram or counters.
        if (delta <= 0 || delta >= MAX_FRAME_NANOS) return

        histogram[bucket(delta)]++
        frames++
        sampledNanos += delta
        // sampledNanos is the sum of recorded gaps, so 300 s of sampled frames triggers a flush
        // regardless of wall time spent paused.
        if (sampledNanos >= REPORT_NANOS) flush()
    }

    /**
     * For example, 16.7 ms gives 16,700,000 / 50,000 = 334, and 60 ms gives 1,000 + 10,000,000 /
     * 1,000,000 = 1,010; coarse results past the end are capped at 2,949.
     */
    @JvmStatic
    fun bucket(nanos: Long): Int =
        if (nanos < FINE_LIMIT_NANOS) (nanos / FINE_NANOS).toInt()
        else (FINE_BUCKETS + (nanos - FINE_LIMIT_NANOS) / COARSE_NANOS).toInt().coerceAtMost(BUCKETS - 1)

    /** Upper edge of bucket [index] in nanoseconds — the value reported when a
     *  percentile rank falls inside it (always at or above the true sample). */
    private fun bucketNanos(index: Int): Long = if (index < FINE_BUCKETS) {
        (index + 1L) * FINE_NANOS
    } else {
        // For example, index 1,010 gives 50,000,000 + 11 × 1,000,000 = 61 ms, the top edge of the
        // 60–61 ms bucket.
        FINE_LIMIT_NANOS + (index - FINE_BUCKETS + 1L) * COARSE_NANOS
    }

    /** Frame time at the [quantile] (0..1) of [frames] samples. */
    @JvmStatic
    fun quantileNanos(histogram: IntArray, frames: Int, quantile: Double): Long {
        // frames must be at least 1, since coerceIn throws when its upper bound is below 1. With
        // 1,000 frames, 0.99 targets the 990th-smallest sample; with one frame, 0.5 truncates to 0
        // and is raised to 1.
        val target = (frames * quantile).toLong().coerceIn(1, frames.toLong())
        var seen = 0L
        for (i in histogram.indices) {
            seen += histogram[i]
            // The cumulative count crosses the target rank in the bucket holding that sample, so
            // its upper edge is returned.
            if (seen >= target) return bucketNanos(i)
        }
        // Reached only when the histogram holds fewer than frames samples in total.
        return bucketNanos(histogram.lastIndex)
    }

    /**
     * Clears only the accumulated samples; the timestamps, sampling flag and windowAccount are
     * left as they are.
     */
    private fun reset() {
        histogram.fill(0)
        frames = 0
        sampledNanos = 0L
    }

    private fun flush() {
        // Empty windows and windows without config or consent are discarded instead of uploaded.
        if (frames == 0 || !enabled()) {
            reset()
            return
        }
        // Set when the upload is launched, not when it succeeds, so a failed post still delays the
        // next exit flush by REPORT_NANOS.
        lastUploadNanos = System.nanoTime()
        // For example, 18,000 frames over 300 s gives avgFps 60; a median in bucket 334 gives 1e9
        // / 16,750,000 ≈ 59.7 fps.
        val seconds = sampledNanos / 1e9
        val window = Window(
            seconds = seconds,
            frames = frames,
            avgFps = frames / seconds,
            medianFps = 1e9 / quantileNanos(histogram, frames, 0.5),
            low1Fps = 1e9 / quantileNanos(histogram, frames, 0.99),   // 99th-percentile frame time = worst 1%
            low01Fps = 1e9 / quantileNanos(histogram, frames, 0.999),
        )
        // The Window already holds every derived value, so the histogram can be cleared before the
        // asynchronous upload starts.
        reset()
        // Read on the calling thread before the dispatcher switch; any failure leaves all three
        // settings fields null in the report.
        val settings = runCatching { settings() }.getOrNull()
        // The frame path never waits on the network.
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            perfTelemetryUpload(window, settings)
        }
    }

    /** Current render distance, frame rate cap and vsync options. */
    private fun settings(): Settings {
        // Each of the three values is read through method_41753 on its option accessor; the second
        // passes through cap before storage.
        val options = class_310.method_1551().field_1690
        val rd = options.method_42503().method_41753()
        val cap = options.method_42524().method_41753()
        val vsync = options.method_42433().method_41753()
        return Settings(rd, cap(cap), vsync)
    }

    // Null when the limit means an unlimited frame rate.
    private fun cap(limit: Int): Int? = if (limit < ClientPlatform.unlimitedFramerate) limit else null

    /** CPU model name from OSHI, or null when it cannot be read. */
    private fun cpuName(): String? = runCatching { SystemInfo().hardware.processor.processorIdentifier.name.trim() }.getOrNull()

    /**
     * Hex SHA-256 of the mod map as `"id@version"` lines sorted by id, so the
     * same set of mods hashes identically regardless of map iteration order.
     */
    @JvmStatic
    fun packHash(mods: Map<String, String>): String {
        // For example, {"b": "2", "a": "1"} becomes "a@1\nb@2" before hashing.
        val canonical = mods.entries.sortedBy { it.key }
            .joinToString("\n") { "${it.key}@${it.value}" }
        // The 32-byte digest is rendered as two lowercase hex digits per byte, giving 64
        // characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private class Hardware(val cpu: String?, val cores: Int, val ramMb: Long?)

    internal class Settings(val renderDistance: Int, val maxFps: Int?, val vsync: Boolean)

    /**
     * All six values come from a single flush and are computed from the histogram before it is
     * cleared.
     */
    internal class Window(
        val seconds: Double,
        val frames: Int,
        val avgFps: Double,
        val medianFps: Double,
        val low1Fps: Double,
        val low01Fps: Double,
    )

    /** Body of the performance report upload. */
    @Serializable
    private class PerfReport(
        @SerialName("client_version") val clientVersion: String,
        @SerialName("minecraft_version") val minecraftVersion: String,
        val loader: String,
        val os: String,
        @SerialName("os_version") val osVersion: String?,
        @SerialName("java_version") val javaVersion: String?,
        val cpu: String?,
        @SerialName("cpu_cores") val cpuCores: Int,
        @SerialName("ram_mb") val ramMb: Long?,
        @SerialName("heap_mb") val heapMb: Long,
        val gpu: String?,
        @SerialName("render_distance") val renderDistance: Int?,
        @SerialName("max_fps") val maxFps: Int?,
        val vsync: Boolean?,
        val shaders: Boolean?,
        @SerialName("mod_count") val modCount: Int,
        @SerialName("pack_hash") val packHash: String,
        val mods: Map<String, String>?,
        val seconds: Double,
        val frames: Int,
        @SerialName("avg_fps") val avgFps: Double,
        @SerialName("median_fps") val medianFps: Double,
        @SerialName("low1_fps") val low1Fps: Double,
        @SerialName("low01_fps") val low01Fps: Double,
    )

    /** Posts the report; the mod map rides along until one upload has succeeded. */
    internal suspend fun upload(window: Window, settings: Settings?) {
        // Only the setting is checked again here, since it may have been turned off between the
        // flush and this coroutine running.
        if (!PolyPlusConfig.performanceTelemetry) return
        // First access runs the OSHI and management-bean lookups on this IO thread.
        val hw = hardware
        // Optional fields are null when a lookup failed, settings could not be read, Iris is
        // absent, or the mod map was already delivered.
        val report = PerfReport(
            clientVersion = PolyPlusConstants.VERSION,
            minecraftVersion = PolyPlusConstants.MINECRAFT_VERSION,
            loader = "fabric",
            os = System.getProperty("os.name") ?: "unknown",
            osVersion = System.getProperty("os.version"),
            javaVersion = System.getProperty("java.version"),
            cpu = hw.cpu,
            cpuCores = hw.cores,
            ramMb = hw.ramMb,
            heapMb = Runtime.getRuntime().maxMemory() / MB,
            gpu = gpu,
            renderDistance = settings?.renderDistance,
            maxFps = settings?.maxFps,
            vsync = settings?.vsync,
            shaders = irisInUse?.runCatching { invoke() }?.getOrNull(),
            modCount = modCount,
            packHash = packHash,
            mods = if (modsSent) null else mods,
            seconds = window.seconds,
            frames = window.frames,
            avgFps = window.avgFps,
            medianFps = window.medianFps,
            low1Fps = window.low1Fps,
            low01Fps = window.low01Fps,
        )
        // Network errors and exceptions thrown by the request are logged at debug level and never
        // propagate to the coroutine scope.
        runCatching {
            val response = PolyPlusClient.HTTP.postAuthorized(PolyPlusConfig.apiUrl + "/account/perf") {
                contentType(ContentType.Application.Json)
                setBody(report)
            }
            if (response.status.isSuccess()) {
                // Only a 2xx status stops the mod map from being sent; rejected or failed reports
                // keep including it.
                modsSent = true
            } else {
                logger.debug("Performance report rejected: {}", response.status)
            }
        }.onFailure {
            logger.debug("Could not send performance report", it)
        }
    }

    /**
     * 1,048,576 bytes; used to convert both total RAM and max heap into mebibytes.
     */
    private const val MB = 1024L * 1024L
}
