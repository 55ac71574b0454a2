/*
 * Watches each client tick for a player whose position and rotation stay unchanged for three
 * minutes, then starts a quiet sixty-second profile through SparkCompat and uploads the result
 * once. tick() steps through a small state machine over activeAt, startedAt and done: activity or
 * disabled telemetry resets the idle clock and cancels a running profile, and a finished profile
 * sets done so nothing runs again in this process. hold() and release() pair up around each
 * profile attempt. Before upload the bytes are scrubbed in place, and the file is deleted
 * afterwards.
 */
package org.melmevik.polyplus.client.features

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Paths

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.minecraft.class_310
import net.minecraft.class_433

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.PolyPlusConstants
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.network.http.postAuthorized
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal object AfkProfiler {
    private val logger = LogManager.getLogger("PolyPlus/AfkProfiler")
    /**
     * 3 * 60,000 = 180,000 ms of unchanged pose before a profile is started.
     */
    private const val AFK_MILLIS = 3 * 60_000L
    private const val PROFILE_SECONDS = 60
    /**
     * How long after the start to wait for the saved file, which leaves 60 s of slack beyond the
     * 60 s profile.
     */
    private const val SAVE_LIMIT_MILLIS = 120_000L
    /**
     * 8 shl 20 = 8,388,608 bytes; larger files are deleted without being sent.
     */
    private const val MAX_BYTES = 8L shl 20

    /**
     * Pose from the previous tick, compared by list equality, so a change in any of the five
     * values counts as activity.
     */
    private var pose: List<Double>? = null
    /**
     * Time of the last activity; idle time is now minus this.
     */
    private var activeAt = 0L
    /**
     * Zero means no profile is running; otherwise it holds the value returned by
     * startQuietProfile, which is also the key for quietProfileFile.
     */
    private var startedAt = 0L
    /**
     * Set once a profile file has been handed to upload, which stops tick for the rest of the
     * process.
     */
    private var done = false

    // Pause-on-lost-focus value from before hold(), put back by release(). Null = not held.
    private var restorePause: Boolean? = null
    /**
     * True only when hold() itself toggled Dynamic FPS off.
     */
    private var restoreDynamicFps = false

    // Home-directory patterns redacted from the JVM command line before it is masked.
    private val sparkRedactions = listOf(
        Regex("C:\\\\Users\\\\\\w+") to "C:\\Users\\<redacted>",
        Regex("/Users/\\w+") to "/Users/<redacted>",
        Regex("/home/\\w+") to "/home/<redacted>",
    )

    // Dynamic FPS classes are looked up by name; every use is skipped when they aren't loaded.
    private fun dynamicFpsClass(name: String): Class<*>? =
        listOf("dynamic_fps.impl.$name", "net.lostluma.dynamic_fps.impl.fabric.$name")
            .firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
    private val dynamicFpsMod by lazy { dynamicFpsClass("DynamicFPSMod") }
    private val dynamicFpsIdle by lazy { dynamicFpsClass("feature.state.IdleHandler") ?: dynamicFpsClass("util.IdleHandler") }
    /**
     * A reflected static method, invoked with a null receiver in keepAwake.
     */
    private val dynamicFpsActivity by lazy { runCatching { dynamicFpsIdle?.getMethod("onActivity") }.getOrNull() }
    private val dynamicFpsIsIdle by lazy { dynamicFpsIdle?.staticHandle("isIdle") }
    private val dynamicFpsDisabled by lazy { dynamicFpsMod?.staticHandle("isDisabled") }

    fun initialize() {
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                tick()
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }

    private fun tick() {
        if (done || !SparkCompat.installed) return
        val now = System.currentTimeMillis()
        // Because pose starts null, the first tick is never AFK and sets activeAt, so its initial
        // zero is never measured against.
        val current = pose()
        // AFK means an unchanged pose while the window isn't minimized and any open screen is allowed.
        val afk = current != null && current == pose && !ClientPlatform.windowMinimized() && screenAllowed()
        pose = current

        if (!afk || !PerfTelemetry.enabled()) {
            activeAt = now
            // A profile was running when activity resumed, so the held settings are put back
            // before the profile is cancelled.
            if (startedAt != 0L) {
                startedAt = 0L
                release()
                SparkCompat.cancelQuietProfile()
            }
            return
        }
        if (startedAt == 0L) {
            if (now - activeAt < AFK_MILLIS) return
            hold()
            // A null start becomes zero; release() then undoes hold(), and resetting activeAt
            // delays the next attempt by another three minutes.
            startedAt = SparkCompat.startQuietProfile(PROFILE_SECONDS) ?: 0L
            if (startedAt == 0L) {
                release()
                activeAt = now
            } else if (ClientPlatform.currentScreen() != null) {
                ClientPlatform.setScreen(null)
            }
            return
        }

        // Called every tick while profiling so neither limiter throttles the measured frames.
        keepAwake()
        val file = SparkCompat.quietProfileFile(startedAt)
        if (file == null) {
            // No file 120 s after the start means the save failed; done stays false, so a later
            // idle spell can try again.
            if (now - startedAt > SAVE_LIMIT_MILLIS) {
                startedAt = 0L
                activeAt = now
                release()
                SparkCompat.restoreBroadcast()
            }
            return
        }
        startedAt = 0L
        // done is set before the upload is launched on the IO dispatcher, so later ticks return at
        // once instead of starting a second profile.
        done = true
        release()
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { upload(file) }
    }

    // Only a pause menu may stay open, and only before profiling starts, unfocused and not in singleplayer.
    private fun screenAllowed(): Boolean {
        val screen = ClientPlatform.currentScreen() ?: return true
        return startedAt == 0L &&
            !ClientPlatform.windowFocused() &&
            !singleplayer() &&
            (screen is class_433 || screen is OneClientPauseScreen)
    }

    private fun singleplayer() = class_310.method_1551().method_1496()

    // Keeps the game from pausing on lost focus and Dynamic FPS from throttling while profiling.
    private fun hold() {
        if (!singleplayer()) {
            val options = class_310.method_1551().field_1690
            // Saved only outside singleplayer; otherwise restorePause stays null and release()
            // leaves the option untouched.
            restorePause = options.field_1837
            options.field_1837 = false
        }
        // Only toggle Dynamic FPS off when the user hasn't, and remember it so release() can undo it.
        if (dynamicFpsCall("disabledByUser") == false) restoreDynamicFps = dynamicFpsCall("toggleDisabled") != null
        keepAwake()
    }

    private fun release() {
        restorePause?.let { class_310.method_1551().field_1690.field_1837 = it }
        restorePause = null
        if (restoreDynamicFps) {
            restoreDynamicFps = false
            // Toggles back only if Dynamic FPS is still disabled, so a user who re-enabled it in
            // the meantime is left alone.
            if (dynamicFpsCall("disabledByUser") == true) dynamicFpsCall("toggleDisabled")
        }
    }

    private fun dynamicFpsCall(name: String): Any? {
        val mod = dynamicFpsMod ?: return null
        // A null result is turned into Unit so that only a failed or impossible call yields null.
        return runCatching { mod.getMethod(name).invoke(null) ?: Unit }.getOrNull()
    }

    private fun Class<*>.staticHandle(name: String) =
        runCatching { MethodHandles.publicLookup().unreflect(getMethod(name)) }.getOrNull()
    /**
     * A missing handle or a throwing call both count as false.
     */
    private fun isTrue(handle: MethodHandle?) = runCatching { handle?.invoke() == true }.getOrDefault(false)

    // Throttled by the game's own limiter, or idle by Dynamic FPS while it isn't disabled.
    fun idleThrottled(): Boolean {
        val mc = class_310.method_1551()
        if (mc.method_61964().method_61937() < (mc.field_1690.method_42524().method_41753() as Number).toInt()) return true
        return isTrue(dynamicFpsIsIdle) && !isTrue(dynamicFpsDisabled)
    }

    // Reports activity to the game's fps limiter and to Dynamic FPS.
    private fun keepAwake() {
        class_310.method_1551().method_61964().method_61939()
        dynamicFpsActivity?.let { runCatching { it.invoke(null) } }
    }

    // Player position and rotation; null without a player.
    private fun pose(): List<Double>? {
        val player = class_310.method_1551().field_1724 ?: return null
        return listOf(
            player.method_23317(),
            player.method_23318(),
            player.method_23321(),
            player.method_36454().toDouble(),
            player.method_36455().toDouble(),
        )
    }

    // Sends the scrubbed profile once; the file is deleted whatever happens.
    private suspend fun upload(file: String) {
        val path = Paths.get(file)
        try {
            // Checked before reading so an oversized file is never loaded into memory.
            if (Files.size(path) > MAX_BYTES) return
            val vmArgs = ManagementFactory.getRuntimeMXBean().inputArguments.joinToString(" ")
            // A null scrub result returns early; the finally block still deletes the file.
            val data = scrub(Files.readAllBytes(path), System.getProperty("user.home").orEmpty(), vmArgs) ?: return
            val url = "${PolyPlusConfig.apiUrl}/account/perf/profile"
            val response = PolyPlusClient.HTTP.postAuthorized(url) {
                parameter("pack_hash", PerfTelemetry.packHash)
                parameter("client_version", PolyPlusConstants.VERSION)
                parameter("minecraft_version", PolyPlusConstants.MINECRAFT_VERSION)
                parameter("loader", "fabric")
                parameter("seconds", PROFILE_SECONDS)
                contentType(ContentType.Application.OctetStream)
                setBody(data)
            }
            // Too Many Requests counts as expected and is not logged.
            if (!response.status.isSuccess() && response.status != HttpStatusCode.TooManyRequests)
                logger.debug("Profile rejected: {}", response.status)
        } catch (throwable: Throwable) {
            logger.debug("Could not send profile", throwable)
        } finally {
            runCatching { Files.deleteIfExists(path) }
        }
    }

    @JvmStatic
    fun scrub(data: ByteArray, home: String, vmArgs: String): ByteArray? {
        // Fail closed: the cleaned JVM command line is masked out, and nothing is returned if it can't be found.
        val cleaned = sparkRedactions.fold(vmArgs) { s, (from, to) -> from.replace(s) { to } }
        // When the cleaned command line is non-empty but found nowhere in the data, the whole
        // profile is withheld.
        if (cleaned.isNotEmpty() && !mask(data, cleaned.toByteArray())) return null
        // The home directory with both separator styles; very short paths are left alone.
        for (variant in setOf(home, home.replace('\\', '/'))) {
            val needle = variant.toByteArray()
            if (needle.size >= 4) mask(data, needle)
        }
        return data
    }

    /**
     * Overwrites each non-overlapping match with '~' in place, keeping the length and every
     * offset, and reports whether anything matched.
     */
    private fun mask(data: ByteArray, needle: ByteArray): Boolean {
        var scrubbed = false
        var from = 0
        // The bound keeps at + index inside data; with 10 bytes and a 4-byte needle, from runs
        // from 0 to 6.
        while (from <= data.size - needle.size) {
            if (matches(data, from, needle)) {
                needle.indices.forEach { data[from + it] = '~'.code.toByte() }
                scrubbed = true
                // Jumping past the match makes matches non-overlapping: needle "aba" in "ababa"
                // gives "~~~ba".
                from += needle.size
            } else {
                from++
            }
        }
        return scrubbed
    }

    private fun matches(data: ByteArray, at: Int, needle: ByteArray) =
        needle.indices.all { data[at + it] == needle[it] }
}
