/*
 * Connects the Keyframe mod to the replay-provider interface entirely through reflection, using
 * method handles that are bound lazily and then drive the listing, playback and recorder actions.
 * Listing scans two recording directories and reads each file through Keyframe's scanner. Results
 * are cached by path, and custom names from Keyframe's editor preferences are laid over them.
 * Every reflective call goes through call, which logs any failure and returns null, so a missing
 * or changed Keyframe gives empty lists and false flags. Recorder actions run on the main thread.
 */
package org.melmevik.polyplus.compat.replay

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.lang.reflect.Method
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_156
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.ReflectiveHook

/** The Keyframe mod: native recording, reading `.pbrm` files and playback. */
object KeyframeReplays : ReplayProvider {

	/**
	 * Prefix that classNamed and the editor lookup put before short class names; the boot class
	 * lives outside it and is named in full.
	 */
	private const val PACKAGE = "org.melmevik.keyframe.standalone"

	/** The saved-recording extension. */
	private const val EXTENSION = ".pbrm"

	/** One game tick, in milliseconds. Keyframe numbers its frames in ticks. */
	private const val MILLIS_PER_TICK = 50L

	override val id = "keyframe"
	override val name = "Keyframe"

	private val gson = Gson()

	/** Read entries by file, reused while the file's modification time and size are unchanged. */
	private val cache = ConcurrentHashMap<Path, ReplayEntry>()

	/** Bind the Keyframe classes once, or `null` if any are missing or `flashback` reports true. */
	private val hooks: Hooks? by lazy {
		// Any missing class, field or method makes the whole block yield null, so the provider
		// reports itself unavailable instead of throwing later.
		runCatching {
			val loader = KeyframeReplays::class.java.classLoader
			val boot = Class.forName("org.melmevik.keyframe.boot.KeyframeEntrypoint", false, loader)
			// When flashback returns true, the whole binding is abandoned and hooks stays null.
			if (boot.getMethod("flashback").invoke(null) as Boolean) return@runCatching null

			val recorder = classNamed(loader, "recording.Recorder")
			val keyframe = classNamed(loader, "playback.Keyframe")
			val scan = classNamed(loader, "recording.RecordingScanKt")
			// start is picked by name and a count of four parameters, not by exact types; watch
			// supplies the path followed by null, null and false.
			Hooks(
				recorder = recorder.getField("INSTANCE").get(null),
				isRecording = recorder.getMethod("getRecording"),
				isWriting = recorder.getMethod("getWriting"),
				currentTick = recorder.getMethod("getCurrentTick"),
				directory = recorder.getMethod("getDirectory"),
				clipsDirectory = recorder.getMethod("getClipsDirectory"),
				toggle = recorder.getMethod("toggle"),
				keyframe = keyframe.getField("INSTANCE").get(null),
				isActive = keyframe.getMethod("getActive"),
				start = keyframe.methods.first { it.name == "start" && it.parameterCount == 4 },
				scan = scan.getMethod("scanRecording", Path::class.java, Int::class.javaPrimitiveType),
				label = scan.getMethod("recordingLabel", Path::class.java),
			)
		}.getOrNull()
	}

	/** Keyframe's native-UI editor and the open method on it, bound the same way [hooks] is. */
	private val editor: Pair<Any?, Method>? by lazy {
		runCatching {
			val cls = Class.forName("$PACKAGE.editor.Editor", false, KeyframeReplays::class.java.classLoader)
			cls.getField("INSTANCE").get(null) to cls.getMethod("open")
		}.getOrNull()
	}

	private val logger = LogManager.getLogger("PolyPlus/KeyframeReplays")

	/**
	 * Every logged reflective failure, from call and the direct runCatching blocks alike, is
	 * routed here through logFailure.
	 */
	private val failures = ReflectiveHook(logger)

	/** Warning shown on recordings that can't be played. */
	private const val INCOMPATIBLE =
		"Recorded on a different game version, can't be played on this one"

	/**
	 * Reading hooks here triggers the one-time binding on the first check.
	 */
	override val available: Boolean get() = Mods.keyframe && hooks != null

	override val canPause = false
	override val canDiscard = false

	/** The label for [finish]. */
	override val finishLabel = "Stop recording (saves when you leave)"

	override val controlKeyPrefixes = emptyList<String>()

	/**
	 * A failed call counts as not in a replay.
	 */
	override val inReplay: Boolean get() = call { it.isActive.invoke(it.keyframe) as Boolean } ?: false

	override fun list(): List<ReplayEntry> {
		val hooks = hooks ?: return emptyList()
		if (!Mods.keyframe) return emptyList()
		// A directory getter that throws, or that returns something other than an existing
		// directory, is dropped. A directory that can't be listed adds nothing, and use closes the
		// listing stream.
		val files = listOf(hooks.directory, hooks.clipsDirectory)
			.mapNotNull { runCatching { it.invoke(hooks.recorder) as Path }.getOrNull() }
			.filter { Files.isDirectory(it) }
			.flatMap { dir ->
				runCatching {
					Files.list(dir).use { stream ->
						stream.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(EXTENSION) }
							.collect(Collectors.toList())
					}
				}
					.getOrDefault(emptyList())
			}

		// Drops cached entries for files that no longer exist, so the cache only ever holds paths
		// from the current listing.
		cache.keys.retainAll(files.toSet())
		// Custom names from Keyframe's editor preferences, by file name.
		val names = customNames()
		// If the protocol can't be obtained, 0 is passed to the scanner instead.
		val compatibleProtocol = runCatching { LobbyCompat.protocolVersion() }.getOrDefault(0)
		// A file that fails to read is logged and skipped alone. Custom names are applied after
		// caching, so the cache keeps the scanner's label, and results are sorted newest first.
		return files.mapNotNull { path ->
			runCatching {
				val modified = Files.getLastModifiedTime(path).toMillis()
				val size = Files.size(path)
				val cached = cache[path]
				// Reuse the cached entry while the file is unchanged, otherwise read and cache it again.
				cached?.takeIf { it.sameFile(modified, size) }
					?: read(hooks, path, modified, size, compatibleProtocol).also { cache[path] = it }
			}.onFailure(::logFailure).getOrNull()
		}
			.map { entry -> names[entry.path.fileName.toString()]?.let { copyNamed(entry, it) } ?: entry }
			.sortedByDescending { it.modified }
	}

	private fun read(hooks: Hooks, path: Path, modified: Long, size: Long, compatibleProtocol: Int): ReplayEntry {
		// scanRecording is static, hence the null receiver; its result is read only through the
		// getter-by-name property helper.
		val info = hooks.scan.invoke(null, path, compatibleProtocol)
		val playable = info.property<Boolean>("Playable")
		// For example, FirstTick 100 and LastTick 700 give 600 ticks, which becomes 30000 ms
		// below; a length of zero or less gives no duration.
		val lengthTicks = info.property<Int>("LastTick") - info.property<Int>("FirstTick")

		// The JPEG bytes of the middle thumbnail, if there is one.
		@Suppress("UNCHECKED_CAST")
		val thumbnails = info.property<List<Any?>>("Thumbnails")
		// Picks the middle thumbnail: five give index 2, four also give index 2, and none gives a
		// null icon.
		val jpeg = thumbnails.getOrNull(thumbnails.size / 2)
			?.let { thumbnail -> thumbnail.javaClass.getMethod("getJpeg").invoke(thumbnail) as ByteArray }

		// If the label call fails, the file name without the extension is used, so "match.pbrm"
		// becomes "match".
		val displayName = runCatching { hooks.label.invoke(null, path) as String }
			.getOrElse { path.fileName.toString().removeSuffix(EXTENSION) }
		return ReplayEntry(
			provider = this,
			path = path,
			name = displayName,
			world = null,
			durationMillis = if (lengthTicks > 0) lengthTicks * MILLIS_PER_TICK else null,
			modified = modified,
			size = size,
			iconSource = { jpeg },
			playable = playable,
			warning = if (playable) null else INCOMPATIBLE,
		)
	}

	/**
	 * Positional arguments must follow ReplayEntry's constructor order; only the display name
	 * changes, and the icon is read through the original entry.
	 */
	private fun copyNamed(entry: ReplayEntry, name: String): ReplayEntry = ReplayEntry(
		entry.provider,
		entry.path,
		name,
		entry.world,
		entry.durationMillis,
		entry.modified,
		entry.size,
		entry::readIcon,
		entry.playable,
		entry.warning,
	)

	/**
	 * Keyframe's own editor preferences: the custom names it keeps for recordings, by file name.
	 */
	private fun customNames(): Map<String, String> = runCatching {
		// Resolved against the game directory on every list call. A missing file, a null JSON
		// root, a missing "names" object or any exception all give an empty map, and non-primitive
		// values are skipped.
		val preferences = FabricLoader.getInstance().gameDir.resolve("keyframe/editor.json")
		if (!Files.isRegularFile(preferences)) return emptyMap()
		val root = Files.newBufferedReader(preferences).use { reader ->
			gson.fromJson(reader, JsonObject::class.java)
		} ?: return emptyMap()
		root.getAsJsonObject("names")?.entrySet()
			?.filter { it.value.isJsonPrimitive }?.associate { it.key to it.value.asString }
			?: emptyMap()
	}.getOrDefault(emptyMap())

	override fun watch(entry: ReplayEntry) {
		// Unplayable entries are ignored; playback starts on the main thread.
		if (!entry.playable) return
		ClientPlatform.runOnMain {
			call { it.start.invoke(it.keyframe, entry.path, null, null, false) }
		}
	}

	override fun openFolder() {
		val hooks = hooks ?: return
		// Only the main recordings directory is opened, never the clips one.
		val directory = runCatching { hooks.directory.invoke(hooks.recorder) as Path }.getOrNull() ?: return
		// Create the folder so it can be opened.
		runCatching { Files.createDirectories(directory) }
		// The open happens on the main thread, and a failure is logged rather than thrown.
		ClientPlatform.runOnMain { runCatching { class_156.method_668().method_60932(directory) }.onFailure(::logFailure) }
	}

	override fun openNativeBrowser() {
		// Does nothing when the editor could not be bound.
		val (instance, open) = editor ?: return
		ClientPlatform.runOnMain { runCatching { open.invoke(instance) }.onFailure(::logFailure) }
	}

	/** The tick at which the current recording was first seen. */
	@Volatile private var startTick: Int? = null

	/**
	 * Elapsed time is counted from the first poll that saw the recorder on. For example, a first
	 * tick of 1200 and a current tick of 1800 give 600 ticks, which is 30000 ms. startTick is
	 * cleared once the recorder is seen off.
	 */
	override val recording: RecordingState? get() {
		if (inReplay) return null
		return call { hooks ->
			if (!(hooks.isRecording.invoke(hooks.recorder) as Boolean)) {
				startTick = null
				null
			} else {
				val current = hooks.currentTick.invoke(hooks.recorder) as Int
				// Remember the first tick seen for this recording to measure its length from.
				val started = startTick ?: current.also { startTick = it }
				// coerceAtLeast keeps elapsed time from going negative if the tick counter falls
				// below the remembered start.
				RecordingState(paused = false, elapsedMillis = (current - started).coerceAtLeast(0) * 50L)
			}
		}
	}

	/**
	 * Also requires Keyframe's writing flag; reading recording here can reset startTick as a side
	 * effect.
	 */
	override val canStart: Boolean
		get() = available && !inReplay && ClientPlatform.inWorld() &&
			recording == null && (call { hooks -> hooks.isWriting.invoke(hooks.recorder) as Boolean } ?: false)

	override fun start() {
		// canStart is checked again on the main thread because state may change between the
		// request and the run.
		ClientPlatform.runOnMain { if (canStart) call { hooks -> hooks.toggle.invoke(hooks.recorder) } }
	}

	// These have no Keyframe equivalent, the recorder is either on or off.
	override fun setPaused(paused: Boolean) {}

	override fun finish() = ClientPlatform.runOnMain {
		// start and finish call the same toggle, so this check keeps finish from starting a new
		// recording.
		if (recording != null) call { hooks -> hooks.toggle.invoke(hooks.recorder) }
	}

	override fun discard() {}

	/**
	 * Returns null either when hooks is unbound or when block throws; the throw is logged.
	 */
	private fun <T> call(block: (Hooks) -> T): T? {
		val hooks = hooks ?: return null
		return runCatching { block(hooks) }.onFailure(::logFailure).getOrNull()
	}

	private fun logFailure(e: Throwable) {
		failures.fail("Keyframe call failed", e)
	}

	private fun classNamed(loader: ClassLoader, name: String): Class<*> =
		Class.forName("$PACKAGE.$name", false, loader)

	/**
	 * Builds the getter name by prefixing "get", so "Playable" calls getPlayable; the cast is
	 * unchecked.
	 */
	@Suppress("UNCHECKED_CAST")
	private fun <T> Any.property(name: String): T = javaClass.getMethod("get$name").invoke(this) as T

	/**
	 * Holds the two singleton INSTANCE objects together with the methods invoked on them, all
	 * resolved once by the hooks initializer.
	 */
	private class Hooks(
		val recorder: Any,
		val isRecording: java.lang.reflect.Method,
		val isWriting: java.lang.reflect.Method,
		val currentTick: java.lang.reflect.Method,
		val directory: java.lang.reflect.Method,
		val clipsDirectory: java.lang.reflect.Method,
		val toggle: java.lang.reflect.Method,
		val keyframe: Any,
		val isActive: java.lang.reflect.Method,
		val start: java.lang.reflect.Method,
		val scan: java.lang.reflect.Method,
		val label: java.lang.reflect.Method,
	)
}
