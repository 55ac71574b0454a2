package org.melmevik.polyplus.compat.replay

import com.google.gson.Gson
import com.google.gson.JsonObject
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.screens.Screen
import com.mojang.blaze3d.Blaze3D
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.Reflect
import org.melmevik.polyplus.compat.ReflectiveHook
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * [ReplayProvider] backed by Flashback's `.zip` replays folder via reflection. Flashback is a
 * sibling mod, so it is addressed by class name and degrades to a no-op when absent or its API
 * changes. Each replay's `metadata.json` carries the name, world, duration and the
 * version/protocol/data versions it was recorded on, and `icon.png` is read lazily as its icon.
 *
 * Recording is only offered while in a world and not inside a replay.
 */
object FlashbackReplays : ReplayProvider {
    private const val MAIN = "com.moulberry.flashback.Flashback"
    private const val SELECT_SCREEN = "com.moulberry.flashback.screen.select_replay.SelectReplayScreen"
    private const val METADATA = "metadata.json"
    private const val ICON = "icon.png"
    /**
     * The game runs at 20 ticks per second.
     */
    private const val MILLIS_PER_TICK = 50L
    private const val INCOMPATIBLE = "Recorded on a different game version, can't be played on this one"
    private const val MAYBE_INCOMPATIBLE = "Recorded on a different game version, may not load on this one"
    private const val MAX_DEPTH = 8
    private const val MAX_FILES = 5_000

    private val logger: Logger = LogManager.getLogger("PolyPlus/FlashbackReplays")
    private val gson = Gson()

    // Only the first unreadable replay is logged.
    private val loggedUnreadable = AtomicBoolean()

    private val failures = ReflectiveHook(logger)

    private class GameVersion(val name: String, val protocol: Int, val data: Int)

    /**
     * File identity (modified time + size), so a replay is only re-read when its zip actually
     * changed.
     */
    internal class ReplayFile(val path: Path, val modified: Long, val size: Long)

    /**
     * Concurrent because list runs off the main thread.
     */
    private val cache = ConcurrentHashMap<Path, ReplayEntry>()

    /** Wall-clock span of one in-progress recording, for when the recorder has no ticks to read. */
    private class Session(val recorder: Any, val startedAt: Long) {
        var pausedSince: Long? = null
        var pausedTotal = 0L
    }

    private class Hooks(
        val recorder: Field,
        val isPaused: Method,
        val inReplay: Method,
        val replayFolder: Method?,
        val start: Method,
        val pause: Method,
        val finish: Method,
        val cancel: Method,
        val openReplay: Method,
        val writtenTicks: Field?,
    )

    // One-stop reflection on every Flashback entry point; null disables the provider.
    @Suppress("TooGenericExceptionCaught")
    private val hooks: Hooks? by lazy {
        try {
            // initialize = false loads the class without running its static setup. Catching
            // Throwable covers NoClassDefFoundError and other linkage errors when the mod is
            // absent.
            val main = Class.forName(MAIN, false, FlashbackReplays::class.java.classLoader)
            val recorder = main.getField("RECORDER")
            val recorderType = recorder.type
            Hooks(
                recorder,
                recorderType.getMethod("isPaused"),
                main.getMethod("isInReplay"),
                runCatching { main.getMethod("getReplayFolder") }.getOrNull(),
                main.getMethod("startRecordingReplay"),
                main.getMethod("pauseRecordingReplay", java.lang.Boolean.TYPE),
                main.getMethod("finishRecordingReplay"),
                main.getMethod("cancelRecordingReplay"),
                main.getMethod("openReplayWorld", Path::class.java),
                privateField(recorderType, "writtenTicks"),
            )
        } catch (e: Throwable) {
            null
        }
    }

    /** A declared (possibly private) field of [owner], or null when it is not there. */
    private fun privateField(
        owner: Class<*>,
        name: String,
    ): Field? = runCatching { Reflect.declared(owner, name) }.getOrNull()

    // The browser is invoked reflectively to keep Flashback optional.
    @Suppress("TooGenericExceptionCaught")
    private val selectScreen: Constructor<*>? by lazy {
        try {
            Class.forName(SELECT_SCREEN, false, FlashbackReplays::class.java.classLoader)
                .getConstructor(Screen::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Written from whichever thread polls recording and reset to null when the recorder goes away.
     */
    @Volatile
    private var session: Session? = null

    override val id = "flashback"
    override val name = "Flashback"

    override val available: Boolean
        get() = Mods.flashback && hooks != null

    /**
     * False both when hooks are missing and when the call throws.
     */
    override val inReplay: Boolean
        get() = call { it.inReplay.invoke(null) as Boolean } ?: false

    private fun replayFolder(): Path {
        val supplied =
            hooks?.replayFolder?.let { runCatching { it.invoke(null) as? Path }.getOrNull() }
        return supplied ?: FabricLoader.getInstance().gameDir.resolve("flashback").resolve("replays")
    }

    // Resolve the folder, then walk it (depth capped); the caller runs this off-thread. Each file
    // is identified by its modified time and size, and only new or changed ones are re-read -- so
    // checking for new replays does not re-parse every zip.
    @Suppress("TooGenericExceptionCaught")
    override fun list(): List<ReplayEntry> {
        if (!available) return emptyList()
        val folder = runCatching { replayFolder() }.getOrNull() ?: return emptyList()
        if (!Files.isDirectory(folder)) {
            // A vanished folder empties the cache so stale entries don't return if it reappears.
            cache.clear()
            return emptyList()
        }
        val disk = replayFiles(folder)
        // Drop cached entries whose zip is no longer on disk, so the cache only holds listed
        // files.
        cache.keys.retainAll(disk.mapTo(HashSet()) { it.path })
        val current =
            runCatching {
                // If any part of the current version can't be read, compatibility treats every
                // replay as playable with no warning.
                GameVersion(
                    FabricLoader.getInstance().getRawGameVersion(),
                    LobbyCompat.protocolVersion(),
                    LobbyCompat.dataVersion(),
                )
            }.getOrNull()
        return disk
            .mapNotNull { file ->
                cache[file.path]?.takeIf { it.sameFile(file.modified, file.size) }
                    ?: read(file, current)?.also { cache[file.path] = it }
            }
            .sortedByDescending { it.modified }
    }

    // Collect the replay zips under the folder, up to MAX_DEPTH levels deep.
    @Suppress("TooGenericExceptionCaught")
    private fun replayFiles(folder: Path): List<ReplayFile> {
        val found = mutableListOf<ReplayFile>()
        Files.walkFileTree(
            folder,
            emptySet(),
            MAX_DEPTH,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(
                    file: Path,
                    attrs: BasicFileAttributes,
                ): FileVisitResult {
                    if (attrs.isRegularFile && file.fileName.toString().endsWith(".zip")) {
                        found += ReplayFile(file, attrs.lastModifiedTime().toMillis(), attrs.size())
                    }
                    // The cap is checked after adding, so at most MAX_FILES zips are returned.
                    // Non-zip files never grow the count.
                    return if (found.size >= MAX_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(
                    file: Path,
                    exc: IOException,
                ): FileVisitResult {
                    // A failure on the root folder itself is not logged; the walk continues either
                    // way.
                    if (file != folder) logUnreadable(file, exc)
                    return FileVisitResult.CONTINUE
                }
            },
        )
        return found
    }

    // Closed immediately after the read so nothing holds the zip (or its handle) past this call.
    @Suppress("TooGenericExceptionCaught")
    private fun readIcon(file: Path): ByteArray? =
        ZipFile(file.toFile()).use { zip -> zip.getEntry(ICON)?.let { zip.getInputStream(it).use { s -> s.readBytes() } } }

    /**
     * Flashback replays are build-specific, so a replay recorded on another version may not play
     * here. Returns `(playable, warning)`: an unknown version leaves it playable with no warning
     * rather than blocking on missing data.
     */
    private fun compatibility(
        meta: JsonObject,
        current: GameVersion?,
    ): Pair<Boolean, String?> {
        if (current == null) return true to null
        val recordedIn =
            stringOrNull(meta, "version_string")?.takeIf { it.isNotBlank() && it != current.name }
        val protocol = intOrNull(meta, "protocol_version") ?: 0
        // Protocol is checked before data version, so a replay differing in both gets the hard
        // "can't be played" result. A missing or 0 value counts as unknown and never blocks.
        if (protocol != 0 && protocol != current.protocol) {
            return false to
                (recordedIn?.let { "Recorded in $it, can't be played on this version" } ?: INCOMPATIBLE)
        }
        val data = intOrNull(meta, "data_version") ?: 0
        // A data version mismatch only warns; the replay stays playable.
        if (data != 0 && data != current.data) {
            return true to
                (recordedIn?.let { "Recorded in $it, may not load on this version" } ?: MAYBE_INCOMPATIBLE)
        }
        return true to null
    }

    // Parse the slice of metadata the list shows; closed right after so the handle is not leaked.
    // Archive/parse I/O, so the catch stays broad; an unreadable file is skipped.
    @Suppress("TooGenericExceptionCaught")
    private fun read(
        replay: ReplayFile,
        current: GameVersion?,
    ): ReplayEntry? {
        return try {
            val file = replay.path
            ZipFile(file.toFile()).use { zip ->
                val metaEntry = zip.getEntry(METADATA) ?: return null
                val meta =
                    InputStreamReader(zip.getInputStream(metaEntry), Charsets.UTF_8).use {
                        // Gson yields null for empty input, and that replay is skipped.
                        gson.fromJson(it, JsonObject::class.java)
                    } ?: return null
                val hasIcon = zip.getEntry(ICON) != null
                val (playable, warning) = compatibility(meta, current)
                ReplayEntry(
                    provider = this,
                    path = file,
                    name =
                        stringOrNull(meta, "name")?.takeIf { it.isNotBlank() }
                            ?: file.fileName.toString().removeSuffix(".zip"),
                    world = stringOrNull(meta, "world_name")?.takeIf { it.isNotBlank() },
                    durationMillis = intOrNull(meta, "total_ticks")?.let { it * MILLIS_PER_TICK },
                    modified = replay.modified,
                    size = replay.size,
                    iconSource = { if (hasIcon) readIcon(file) else null },
                    playable = playable,
                    warning = warning,
                )
            }
        } catch (e: Throwable) {
            logUnreadable(replay.path, e)
            null
        }
    }

    // Both read optional primitives (which may be JsonNull) across many keys; swallow a malformed
    // value as "absent".
    @Suppress("TooGenericExceptionCaught")
    private fun stringOrNull(
        obj: JsonObject,
        key: String,
    ): String? = runCatching { obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString }.getOrNull()

    @Suppress("TooGenericExceptionCaught")
    private fun intOrNull(
        obj: JsonObject,
        key: String,
    ): Int? = runCatching { obj.get(key)?.takeIf { it.isJsonPrimitive }?.asInt }.getOrNull()

    private fun logUnreadable(
        path: Path,
        error: Throwable,
    ) {
        // compareAndSet lets exactly one thread log, even when several fail at once.
        if (loggedUnreadable.compareAndSet(false, true)) {
            logger.debug("Skipping unreadable Flashback replay {}", path, error)
        }
    }

    override fun watch(entry: ReplayEntry) {
        // An unplayable entry is silently ignored, so callers see no error.
        if (!entry.playable) return
        // Loading a replay world is not safe off-thread and is done via the library's own entry
        // point.
        ClientPlatform.runOnMain { call { it.openReplay.invoke(null, entry.path) } }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun openFolder() {
        val folder = runCatching { replayFolder() }.getOrNull() ?: return
        // The folder only exists once a recording has been produced; make sure it does so the open
        // has something to show. Creating it is best-effort.
        runCatching { Files.createDirectories(folder) }
        // Opening the path may throw on some platforms; never let that kill the caller.
        ClientPlatform.runOnMain {
            runCatching { Blaze3D.openPath(folder) }.onFailure { logFailure(it) }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun openNativeBrowser() {
        val constructor = selectScreen ?: return
        ClientPlatform.runOnMain {
            runCatching {
                // The screen open at the time is handed to the browser as its parent.
                val parent = ClientPlatform.currentScreen()
                (constructor.newInstance(parent) as? Screen)?.let { ClientPlatform.setScreen(it) }
            }.onFailure { logFailure(it) }
        }
    }

    override val recording: RecordingState?
        get() {
            val hooks = hooks ?: return null
            // Playing a replay is not a live recording, even though the recorder outlives it.
            if (inReplay) return null
            return runCatching {
                val instance =
                    hooks.recorder.get(null) ?: run {
                        // No recorder means no recording. Dropping the session makes the next
                        // recording time from its own start.
                        session = null
                        return@runCatching null
                    }
                val paused = hooks.isPaused.invoke(instance) as Boolean
                RecordingState(paused, elapsedMillis(hooks, instance, paused))
            }.onFailure { logFailure(it) }.getOrNull()
        }

    // Recorded span of a live session. Prefers the recorder's own tick counter; when that is not
    // exposed as a field, times the span ourselves and subtracts paused time, so the timer still
    // runs -- and still freezes while the recording is paused.
    @Suppress("TooGenericExceptionCaught")
    private fun elapsedMillis(
        hooks: Hooks,
        instance: Any,
        paused: Boolean,
    ): Long {
        hooks.writtenTicks?.let { field ->
            runCatching { return field.getInt(instance) * MILLIS_PER_TICK }
        }
        val now = System.currentTimeMillis()
        // A session belongs to one recorder instance (compared by identity). A new recorder object
        // starts a fresh timer from now.
        val session = session?.takeIf { it.recorder === instance } ?: Session(instance, now).also { session = it }
        synchronized(session) {
            val since = session.pausedSince
            // Pauses are only noticed when this is polled, so paused time counts from the first
            // poll that saw the pause. Example: start at 0, paused seen at 10,000, now 15,000 and
            // still paused gives 15,000 - 0 - 0 - 5,000 = 10,000 ms. Resumed at 20,000,
            // pausedTotal becomes 10,000, and at 25,000 the result is 15,000 ms.
            if (paused && since == null) session.pausedSince = now
            if (!paused && since != null) {
                session.pausedTotal += now - since
                session.pausedSince = null
            }
            // Still paused? Freeze on the time we actually stopped, not a running total.
            val pausing = session.pausedSince?.let { now - it } ?: 0L
            // Clamped so a clock that steps backwards never yields a negative span.
            return (now - session.startedAt - session.pausedTotal - pausing).coerceAtLeast(0L)
        }
    }

    /**
     * Only while nothing is already recording.
     */
    override val canStart: Boolean
        get() = available && !inReplay && ClientPlatform.inWorld() && recording == null
    override val canPause: Boolean get() = recording != null

    override val canDiscard: Boolean get() = recording != null
    override val controlKeyPrefixes = listOf("flashback.recording_controls.")

    override fun start() {
        ClientPlatform.runOnMain { call { it.start.invoke(null) } }
    }

    override fun setPaused(paused: Boolean) {
        ClientPlatform.runOnMain { call { it.pause.invoke(null, paused) } }
    }

    override fun finish() {
        ClientPlatform.runOnMain { call { it.finish.invoke(null) } }
    }

    override fun discard() {
        ClientPlatform.runOnMain { call { it.cancel.invoke(null) } }
    }

    // Reflective calls reach into Flashback, so anything can throw; null = not reachable.
    @Suppress("TooGenericExceptionCaught")
    private fun <T> call(action: (Hooks) -> T): T? = hooks?.let { runCatching { action(it) }.onFailure { e -> logFailure(e) }.getOrNull() }

    private fun logFailure(e: Throwable) {
        failures.fail("Flashback call failed", e)
    }
}
