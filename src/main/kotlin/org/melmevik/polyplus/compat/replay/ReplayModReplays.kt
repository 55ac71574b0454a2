package org.melmevik.polyplus.compat.replay

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors
import java.util.zip.ZipFile

/**
 * A [ReplayProvider] backed by Replay Mod.
 *
 * Lists native `.mcpr` replays from the mod's replay folder, plays one back, opens Replay Mod's replay browser, and drives the recording session
 */
internal object ReplayModReplays : ReplayProvider {
    private const val MOD_ID = "replaymod"
    private const val EXTENSION = ".mcpr"
    private const val DEFAULT_FOLDER = "replay_recordings"

    /**
     * Seven-byte prefix that Replay Mod writes ahead of the thumbnail image. thumbnail() strips it
     * only when the bytes match exactly.
     */
    private val THUMB_MAGIC = byteArrayOf(0, 1, 1, 2, 3, 5, 8)
    private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    override val id = "replaymod"
    override val name = "Replay Mod"

    override val canDiscard = false
    override val finishLabel = "Stop recording (saves when you leave)"

    override val controlKeyPrefixes = listOf("replaymod.gui.recording.")

    override val available: Boolean
        get() = loaded && core != null && replay != null

    override val inReplay: Boolean
        get() = replay?.let { h ->
            runCatching { h.instance.get(null)?.let { h.replayHandler.invoke(it) } != null }.getOrDefault(false)
        } ?: false

    /**
     * The replay folder reported by Replay Mod, falling back to the default `<game dir>/replay_recordings` if the mod can't be queried or the folder isn't resolved.
     */
    private fun folder(): Path? = core?.let { c ->
        runCatching {
            // Any null along this chain, or any exception, falls back to the default folder under
            // the game directory.
            c.instance.get(null)?.let { m -> c.folders.get(m)?.let { f -> c.replayFolder.invoke(f) as? Path } }
        }.getOrNull()
    } ?: runCatching { FabricLoader.getInstance().gameDir.resolve(DEFAULT_FOLDER) }.getOrNull()

    private val cache = ConcurrentHashMap<Path, ReplayEntry>()

    /** the `showServerIps` setting captured the last time we read replay entries. */
    @Volatile
    private var listedWithServerIps: Boolean? = null

    /** Opens Replay Mod's native replay browser. */
    override fun openNativeBrowser() {
        val h = replay ?: return
        // The screen is built and displayed on the main thread. Failures, including a missing
        // instance, are ignored.
        ClientPlatform.runOnMain {
            runCatching { h.instance.get(null)?.let { h.display.invoke(h.viewer.newInstance(it)) } }
        }
    }

    private fun showServerIps(): Boolean {
        val c = core ?: return false
        val s = settings ?: return false
        return runCatching {
            val mod = c.instance.get(null) ?: return@runCatching false
            s.get.invoke(s.registry.invoke(mod), s.showServerIps) as Boolean
        }.getOrDefault(false)
    }

    override fun list(): List<ReplayEntry> {
        if (!available) return emptyList()
        val dir = folder() ?: return emptyList()

        if (!Files.isDirectory(dir)) {
            // With no folder there is nothing to keep, so stale entries are dropped.
            cache.clear()
            return emptyList()
        }

        // The stream is closed so the directory handle is released.
        val files = Files.list(dir).use { s ->
            s.filter { p -> Files.isRegularFile(p) && p.fileName.toString().endsWith(EXTENSION, ignoreCase = true) }.collect(Collectors.toList())
        }

        // if the "show server IPs" setting was changed between list calls, every world card would display a stale name
        val showIps = showServerIps()
        // The first call always clears, because the stored value starts as null and never equals a
        // Boolean.
        if (listedWithServerIps != showIps) {
            cache.clear()
            listedWithServerIps = showIps
        }

        // Drops cached entries for replays that were deleted or renamed, so the cache holds only
        // files still in the folder.
        cache.keys.retainAll(files.toSet())

        return files.mapNotNull { p ->
            runCatching {
                // A failed stat yields 0 instead of dropping the file. Such entries sort last in
                // the newest-first order.
                val modified = runCatching { Files.getLastModifiedTime(p).toMillis() }.getOrDefault(0L)
                val size = runCatching { Files.size(p) }.getOrDefault(0L)
                val cached = cache[p]

                // A cached entry is reused only while its modification time and size match. Any
                // other change re-reads the zip.
                if (cached != null && cached.sameFile(modified, size)) {
                    cached
                } else {
                    // Exceptions thrown here are caught by the surrounding runCatching, and
                    // mapNotNull then leaves that file out of the list.
                    read(p, modified, size, showIps).also { cache[p] = it }
                }
            }.getOrNull()
        }.sortedByDescending { it.modified }
    }

    /**
     * Builds a [ReplayEntry] from a `.mcpr` file
     */
    private fun read(path: Path, modified: Long, size: Long, showIps: Boolean): ReplayEntry {
        val fileName = path.fileName.toString()
        // Safe because the filter only admits names ending in the extension, ignoring case. For
        // example, "Match.MCPR" becomes "Match".
        val name = fileName.substring(0, fileName.length - EXTENSION.length)

        val meta = runCatching {
            ZipFile(path.toFile()).use { zip ->
                zip.getEntry("metaData.json")?.let { e ->
                    zip.getInputStream(e).use { JsonParser.parseReader(InputStreamReader(it, Charsets.UTF_8)).asJsonObject }
                }
            }
        }.getOrNull()

        // honor Replay Mod's server-IP setting ourselves. Show something sensible regardless (the server's name, or "Singleplayer")
        val customName = meta?.let { string(it, "customServerName") }?.takeIf { it.isNotBlank() }
        val serverName = meta?.let { string(it, "serverName") }?.takeIf { it.isNotBlank() }
        // A missing or non-boolean field counts as not singleplayer.
        val singleplayer = meta?.let { bool(it, "singleplayer") } == true

        val world = when {
            customName != null -> customName
            // Singleplayer world names are always shown. Only multiplayer server names depend on
            // Replay Mod's IP setting.
            serverName != null && (singleplayer || showIps) -> serverName
            serverName != null -> "Server address hidden"
            singleplayer -> "Singleplayer"
            else -> null
        }
        // A zero or negative duration is treated as unknown.
        val duration = meta?.let { long(it, "duration") }?.takeIf { it > 0 }
        // A missing metaData.json counts as compatible here, but canWatch is still false because
        // it also requires meta != null.
        val compat = meta?.let(::compatible) ?: true
        val mcVersion = meta?.let { string(it, "mcversion") }?.takeIf { it.isNotBlank() }

        val reason = when {
            meta == null -> "Couldn't read this replay"
            !compat && mcVersion != null -> "Recorded in $mcVersion, can't be played on this version"
            !compat -> "Can't be played on this version"
            else -> null
        }

        return ReplayEntry(
            provider = this,
            path = path,
            name = name,
            world = world,
            durationMillis = duration,
            modified = modified,
            size = size,
            iconSource = { ZipFile(path.toFile()).use { thumbnail(it) } },
            playable = meta != null && compat,
            warning = reason,
        )
    }

    private fun compatible(meta: JsonObject): Boolean {
        val c = core ?: return true
        // Without a format version there is nothing to check, so the replay is assumed compatible.
        // A missing protocol is passed as 0.
        val format = long(meta, "fileFormatVersion")?.toInt() ?: return true
        val protocol = long(meta, "protocol")?.toInt() ?: 0
        // Called on a null receiver as a static method. Any reflection failure treats the replay
        // as playable.
        return runCatching { c.isCompatible.invoke(null, format, protocol) as Boolean }.getOrDefault(true)
    }

    /**
     * The replay's thumbnail, or null if it has none. Replay Mod writes `thumb.jpg` as a JPEG with a seven-byte magic header in front; strip it
     * and accept the bytes only if what's left looks like a real JPEG or PNG.
     */
    private fun thumbnail(zip: ZipFile): ByteArray? {
        val entry = zip.getEntry("thumb.jpg") ?: zip.getEntry("thumb") ?: return null
        var bytes = zip.getInputStream(entry).use { it.readBytes() }

        // Strictly greater, so at least one byte remains after stripping the prefix.
        if (bytes.size > THUMB_MAGIC.size && THUMB_MAGIC.indices.all { bytes[it] == THUMB_MAGIC[it] }) {
            bytes = bytes.copyOfRange(THUMB_MAGIC.size, bytes.size)
        }

        // Every JPEG stream starts with the SOI marker FF D8.
        val jpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        // Compares only the first four bytes of the PNG signature.
        val png = bytes.size > PNG_MAGIC.size && PNG_MAGIC.indices.all { bytes[it] == PNG_MAGIC[it] }

        return if (jpeg || png) bytes else null
    }

    // tiny lenient JSON reads, tolerating missing or wrongly-typed fields
    private fun string(obj: JsonObject, key: String): String? =
        runCatching { obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString }.getOrNull()

    private fun bool(obj: JsonObject, key: String): Boolean? =
        runCatching { obj.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean }.getOrNull()

    private fun long(obj: JsonObject, key: String): Long? =
        runCatching { obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong }.getOrNull()

    override fun watch(entry: ReplayEntry) {
        val h = replay ?: return
        val file = entry.path.toFile()
        ClientPlatform.runOnMain {
            runCatching { h.instance.get(null)?.let { h.startReplay.invoke(it, file) } }
        }
    }

    /** Opens the replay folder in the file manager, creating it first so a brand-new install reveals a real folder rather than failing. */
    override fun openFolder() {
        if (!available) return
        val dir = folder() ?: return
        // A failure to create the folder is ignored, and opening is still attempted.
        runCatching { Files.createDirectories(dir) }
        ClientPlatform.runOnMain { runCatching { net.minecraft.util.Util.getPlatform().openPath(dir) } }
    }

    private class Core {
        val modClass: Class<*> = Class.forName("com.replaymod.core.ReplayMod")
        val instance: Field = modClass.getField("instance")
        val folders: Field = modClass.getField("folders")
        val replayFolder: Method = Class.forName("com.replaymod.core.files.ReplayFoldersService").getMethod("getReplayFolder")
        val isCompatible: Method = modClass.getMethod("isCompatible", Integer.TYPE, Integer.TYPE)
    }

    /** Reflected handles for Replay Mod's replay playback and its native replay browser (`GuiReplayViewer`). */
    private class Replay {
        val replayClass: Class<*> = Class.forName("com.replaymod.replay.ReplayModReplay")
        val instance: Field = replayClass.getField("instance")
        val replayHandler: Method = replayClass.getMethod("getReplayHandler")
        val startReplay: Method = replayClass.getMethod("startReplay", File::class.java)
        val viewer: Constructor<*> = Class.forName("com.replaymod.replay.gui.screen.GuiReplayViewer").getConstructor(replayClass)
        val display: Method = Class.forName("com.replaymod.lib.de.johni0702.minecraft.gui.container.AbstractGuiScreen").getMethod("display")
    }

    /** Reads Replay Mod's server-IP display setting (`Setting.SHOW_SERVER_IPS`) to decide whether to show a server IP. */
    private class Settings {
        val registry: Method = Class.forName("com.replaymod.core.ReplayMod").getMethod("getSettingsRegistry")
        val get: Method = Class.forName("com.replaymod.core.SettingsRegistry")
            .getMethod("get", Class.forName("com.replaymod.core.SettingsRegistry\$SettingKey"))
        /**
         * SHOW_SERVER_IPS is a static field, read once and then passed as the key to
         * SettingsRegistry.get.
         */
        val showServerIps: Any = Class.forName("com.replaymod.replay.Setting").getField("SHOW_SERVER_IPS").get(null)
    }

    /** Removes Replay Mod's wrapper for [screen] and unregisters the wrapper's event handler. */
    override fun detachPauseOverlay(screen: Any) {
        val w = wrappers ?: return
        runCatching {
            // Replay Mod keeps this map in a static field, so it is read with a null receiver.
            val map = w.map.get(null) as MutableMap<Any?, Any?>
            // Removal happens under the map's own lock. If the screen has no wrapper, the early
            // return skips the unregister call.
            val wrapper = synchronized(map) { map.remove(screen) } ?: return
            // Without unregistering, the removed wrapper's event handler would keep receiving
            // events.
            w.unregister.invoke(w.handler.get(wrapper))
        }
    }

    private class Wrappers {
        val screenClass: Class<*> = Class.forName("com.replaymod.lib.de.johni0702.minecraft.gui.container.VanillaGuiScreen")

        // the static map of screens to their wrappers
        val map: Field = screenClass.getDeclaredField("WRAPPERS").apply { isAccessible = true }
        val handler: Field = screenClass.getDeclaredField("eventHandler").apply { isAccessible = true }
        val unregister: Method = Class.forName("com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistrations").getMethod("unregister")
    }

    /** Reflected handles for Replay Mod's recording API. */
    private class Recording {
        val recordingClass: Class<*> = Class.forName("com.replaymod.recording.ReplayModRecording")
        val instance: Field = recordingClass.getField("instance")
        val connectionHandler: Method = recordingClass.getMethod("getConnectionEventHandler")
        val handlerClass: Class<*> = Class.forName("com.replaymod.recording.handler.ConnectionEventHandler")
        val packetListener: Method = handlerClass.getMethod("getPacketListener")
        val controls: Field = handlerClass.getDeclaredField("guiControls").apply { isAccessible = true }
        val currentDuration: Method = Class.forName("com.replaymod.recording.packet.PacketListener").getMethod("getCurrentDuration")
        val controlsClass: Class<*> = Class.forName("com.replaymod.recording.gui.GuiRecordingControls")
        val isPaused: Method = controlsClass.getMethod("isPaused")
        val isStopped: Method = controlsClass.getMethod("isStopped")
        val pauseButton: Field = controlsClass.getDeclaredField("buttonPauseResume").apply { isAccessible = true }
        val startStopButton: Field = controlsClass.getDeclaredField("buttonStartStop").apply { isAccessible = true }
        val onClick: Method = Class.forName("com.replaymod.lib.de.johni0702.minecraft.gui.element.IGuiClickable").getMethod("getOnClick")
        val consume: Method = Class.forName("com.replaymod.lib.de.johni0702.minecraft.gui.utils.Consumer").getMethod("consume", Any::class.java)
    }

    /** A live recording session: the reflected handles, the packet listener, and the GUI controls if they are up. */
    private class Session(val handles: Recording, val listener: Any, val controls: Any?)

    /** The active recording, or null when Replay Mod is absent, no session is open, or the take is stopped. */
    override val recording: RecordingState?
        get() {
            val s = session() ?: return null
            /**
             * A stopped take reports no recording, even though the session still exists.
             */
            if (stopped(s)) return null
            val ms = runCatching { s.handles.currentDuration.invoke(s.listener) as? Long }.getOrNull()
            return RecordingState(paused(s), ms)
        }

    /** Whether a take can be (re)started: controls exist and the session is idle. */
    override val canStart: Boolean
        get() {
            val s = session() ?: return false
            return s.controls != null && stopped(s)
        }

    /** Whether an active take can be paused or resumed (rather than needing a start). */
    override val canPause: Boolean
        get() {
            val s = session() ?: return false
            return s.controls != null && !stopped(s)
        }

    /** Starts or restarts a take by standing in for the Start/Restart button. */
    override fun start() {
        val s = session() ?: return
        // The Start and Stop actions share one button, so it is pressed only when the current
        // state needs the other action. Otherwise start would stop the take.
        if (stopped(s)) press(s, s.handles.startStopButton)
    }

    /** Pauses or resumes the take by standing in for the Pause/Resume button, only when already recording and the state needs to change. */
    override fun setPaused(paused: Boolean) {
        val s = session() ?: return
        if (stopped(s)) return
        // Pause and Resume also share one toggle button. Pressing it when the state already
        // matches would flip it the wrong way.
        if (paused(s) != paused) press(s, s.handles.pauseButton)
    }

    /** Stops the take (and finalizes the file) by standing in for the Stop button. */
    override fun finish() {
        val s = session() ?: return
        // This is the same toggle button as in start, so it is pressed only while a take is
        // running.
        if (!stopped(s)) press(s, s.handles.startStopButton)
    }

    /** Not supported; [canDiscard] is false. */
    override fun discard() {}

    /** The live session, or null when Replay Mod is absent or no world is open. */
    private fun session(): Session? {
        if (!available) return null
        val h = recordingHandles ?: return null

        return runCatching {
            val mod = h.instance.get(null) ?: return@runCatching null
            val handler = h.connectionHandler.invoke(mod) ?: return@runCatching null
            // Controls may be null while the recording GUI isn't shown. A null packet listener
            // means there is no session at all.
            Session(h, h.packetListener.invoke(handler) ?: return@runCatching null, h.controls.get(handler))
        }.getOrNull()
    }

    private fun paused(s: Session): Boolean =
        s.controls != null && runCatching { s.handles.isPaused.invoke(s.controls) as Boolean }.getOrDefault(false)

    /**
     * With no controls the session counts as neither stopped nor paused. That makes canStart false
     * and lets recording report a running take.
     */
    private fun stopped(s: Session): Boolean =
        s.controls != null && runCatching { s.handles.isStopped.invoke(s.controls) as Boolean }.getOrDefault(false)

    /** Stands in for a GUI button press by invoking its `onClick` consumer on the main thread. */
    private fun press(s: Session, button: Field) {
        val c = s.controls ?: return

        // The button press runs on the main thread, since it drives Replay Mod's GUI.
        ClientPlatform.runOnMain {
            runCatching {
                val btn = button.get(c) ?: return@runCatching
                val click = s.handles.onClick.invoke(btn) ?: return@runCatching
                // The click consumer is invoked with a null argument.
                s.handles.consume.invoke(click, null)
            }
        }
    }

    private val loaded: Boolean
        get() = Mods.replayMod

    /**
     * Each handle group is resolved once, on first use, and stays null for good if any lookup
     * failed. The groups fail independently, so for example recording can work while settings
     * lookups fail.
     */
    private val wrappers: Wrappers? by lazy { if (loaded) runCatching { Wrappers() }.getOrNull() else null }
    private val core: Core? by lazy { if (loaded) runCatching { Core() }.getOrNull() else null }
    private val replay: Replay? by lazy { if (loaded) runCatching { Replay() }.getOrNull() else null }
    private val recordingHandles: Recording? by lazy { if (loaded) runCatching { Recording() }.getOrNull() else null }
    private val settings: Settings? by lazy { if (loaded) runCatching { Settings() }.getOrNull() else null }
}
