/*
 * Keeps the list of sound files, each sound's volume and favourite flag, and the playing copies,
 * and adds decoded samples to the outgoing voice frame and the local monitor frame. A play request
 * takes a fresh token and records it in pending. It then decodes on the IO dispatcher, and only if
 * that token still owns the id does it append a Playback to active. Each frame, mixOutgoing and
 * mixMonitor move separate cursors through every Playback, and publish drops finished copies and
 * pushes the ids still busy to playing. Volumes and favourites are mirrored into config strings of
 * comma-separated, URL-encoded entries.
 */
package org.melmevik.polyplus.client.party.soundboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.party.LocalMonitor
import org.melmevik.polyplus.client.party.PartyVoice

/**
 * The local soundboard.
 *
 * Reads sounds from a folder the user can browse to, decodes them once, and mixes them into the voice stream -
 * both into what friends hear and into what the player monitors locally.
 *
 * The screen-facing surface (state flows and the commands that touch them) runs on the render thread. Starting and
 * stopping playback happens behind [playLock], and the playing list is copy-on-write, so [mixOutgoing] and
 * [mixMonitor] never see a half-updated list and never block on the UI.
 */
object Soundboard {
    private val LOGGER = LogManager.getLogger()

    /** The most sounds the folder scan lists. */
    private const val MAX_SOUNDS = 200

    /** The most sounds that can be playing at once. */
    const val MAX_PLAYING = 4

    /** The most a single sound can be boosted. */
    const val MAX_VOLUME = 2f

    /** What a sound that has never been adjusted plays at. */
    private const val DEFAULT_VOLUME = 1f

    /** Decoded sounds kept in memory. */
    private const val CACHE_SIZE = 24

    /** How long a copy may run past its own length before it is dropped as stuck. */
    private const val STUCK_GRACE_MS = 3_000L

    private val _sounds = MutableStateFlow<List<Sound>>(emptyList())
    val sounds: StateFlow<List<Sound>> = _sounds.asStateFlow()

    /**
     * Written only by publish: the ids in active together with the keys of pending.
     */
    private val _playing = MutableStateFlow<Set<String>>(emptySet())

    /** The ids currently playing or still being decoded. */
    val playing: StateFlow<Set<String>> = _playing.asStateFlow()

    private val _problem = MutableStateFlow<String?>(null)

    /** The last thing that went wrong playing a sound, for one line of feedback. Not persisted. */
    val problem: StateFlow<String?> = _problem.asStateFlow()

    /**
     * Holds only volumes that differ from DEFAULT_VOLUME, because setVolume removes an entry set
     * back to 1, so a missing id means default volume; it is parsed once when the object is first
     * used.
     */
    var volumes: Map<String, Float> by mutableStateOf(parseVolumes(PolyPlusConfig.voiceSoundVolumes))
        private set

    var favorites: Set<String> by mutableStateOf(parseSet(PolyPlusConfig.voiceSoundFavorites))
        private set

    /** The playing list. Readers iterate it on the audio thread, so it is copy-on-write. */
    private val active = CopyOnWriteArrayList<Playback>()

    /**
     * Ids of requests still being decoded, and which request owns them.
     *
     * The decode runs off the render thread, so the newest request for a sound is the one that counts. Only a
     * request that still owns its id may start - a sound triggered three times leaves only the last of them playing.
     */
    private val pending = ConcurrentHashMap<String, Long>()
    /**
     * Each play takes a strictly higher token, so a decode started earlier can never match the
     * value a newer request left in pending.
     */
    private val requests = AtomicLong()

    /** Guards starting and stopping playback, so a sound can't be both stopped and restarted at once. */
    private val playLock = Any()

    /** Decoded sounds by id; an entry is reused only while the file's modification time matches. */
    private val cache = object : LinkedHashMap<String, Decoded>(16, 0.75f, true) {
        // The map is in access order (third argument true), so a read moves an entry to the end;
        // inserting a 25th entry evicts the one read or written longest ago.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Decoded>?) = size > CACHE_SIZE
    }

    @Volatile
    private var loaded = false

    /** The game directory's `polyplus/soundboard` folder. */
    val folder: Path by lazy { FabricLoader.getInstance().gameDir.resolve("polyplus").resolve("soundboard") }

    /** Scans the folder the first time the soundboard is shown, rather than during startup. */
    fun ensureLoaded() {
        // The scan runs on the calling thread; the flag is set first, so later calls return at
        // once.
        if (loaded) return
        loaded = true
        _sounds.value = scan()
    }

    /** Rescans the folder, so sounds added by hand appear. */
    fun reload() {
        loaded = true
        // Unlike ensureLoaded, the rescan runs off the calling thread, and the list changes only
        // when it finishes.
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            _sounds.value = scan()
        }
    }

    /**
     * Any failure, including creating the folder, is logged and yields an empty list. The id is
     * the full file name and the name drops the last extension. Sorting happens before the cap, so
     * the 200 kept are the first alphabetically.
     */
    private fun scan(): List<Sound> = runCatching {
        Files.createDirectories(folder)
        Files.list(folder).use { files ->
            files.filter { Files.isRegularFile(it) && SoundDecoder.supports(it) }
                .map { Sound(it.fileName.toString(), it.fileName.toString().substringBeforeLast('.'), it) }
                .sorted(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                .limit(MAX_SOUNDS.toLong())
                .toList()
        }
    }.onFailure { LOGGER.warn("Couldn't list soundboard sounds in {}", folder, it) }.getOrDefault(emptyList())

    /** The list the grid draws: favourites first, each group keeping its alphabetical order. */
    fun ordered(list: List<Sound> = _sounds.value): List<Sound> {
        val stars = favorites
        // Each filter keeps the input order, e.g. [a, b, c] with c starred becomes [c, a, b].
        return list.filter { it.id in stars } + list.filter { it.id !in stars }
    }

    fun clearProblem() {
        _problem.value = null
    }

    fun toggle(sound: Sound) {
        // playing includes ids still decoding, so a second tap during a decode cancels it instead
        // of queueing another request.
        if (sound.id in _playing.value) stop(sound.id) else play(sound)
    }

    fun play(sound: Sound) {
        val token = requests.incrementAndGet()
        // Sending is sampled now and checked again after the decode, so a copy goes to the call
        // only if both checks pass.
        val send = PartyVoice.canSendSounds()
        synchronized(playLock) { pending[sound.id] = token }
        // Publishing before the decode lets the tile show as playing while the file is still
        // loading.
        publish()
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val pcm = load(sound)
            // Always leave the pending state, or a failed decode would hold a slot in the playing list forever.
            synchronized(playLock) {
                // remove(key, value) succeeds only if this token is still stored. If stop, stopAll
                // or onVoiceStopped cleared it, or a newer play replaced it, this decode is
                // dropped: with tokens 5 and 6, pending holds 6, so remove(id, 5) fails.
                if (pending.remove(sound.id, token) && pcm != null) {
                    // Decide who hears this only now, once the decode is done.
                    val stillSending = send && PartyVoice.canSendSounds()

                    // Triggering a sound again stops its last copy, rather than stacking it.
                    active.filter { it.id == sound.id }.forEach { it.stopped = true }

                    // New copies are appended, so the first running one is the oldest; with four
                    // running it is stopped and the new one makes four again.
                    val running = active.filter { !it.stopped }
                    if (running.size >= MAX_PLAYING) running.first().stopped = true
                    // A copy created with sending off becomes a preview for its whole life.
                    active.add(Playback(sound.id, pcm, stillSending))
                    _problem.value = null
                }
            }

            // Nudge the monitor in case it's asleep.
            LocalMonitor.wake()
            // This also runs when the decode failed or was superseded, so the pending id leaves
            // playing.
            publish()
        }
    }

    fun stop(id: String) {
        synchronized(playLock) {
            // Removing the id makes any decode still in flight fail its token check in play.
            pending.remove(id)
            active.filter { it.id == id }.forEach { it.stopped = true }
        }
        publish()
    }

    fun stopAll() {
        synchronized(playLock) {
            pending.clear()
            active.forEach { it.stopped = true }
        }
        publish()
    }

    /** Mutes every sound to friends while keeping it on the local stream. */
    fun onVoiceStopped() {
        synchronized(playLock) {
            // A decode that finishes after the voice has gone has nowhere to send.
            pending.clear()
            // preview was fixed when the copy was made, so these copies keep using the monitor
            // slider after they stop going to the call.
            active.forEach { it.send = false }
        }
        publish()
    }

    /** The local stream can't carry sounds any more, so nothing is monitored; copies sent to the call keep going. */
    internal fun onMonitorUnavailable() {
        // With monitoring off, done depends only on whether sending has finished.
        active.forEach { it.monitored = false }
        publish()
    }

    /** Adds every playing sound's next samples to the outgoing voice frame. Returns whether anything was added. */
    internal fun mixOutgoing(frame: ShortArray, allowed: Boolean): Boolean {
        // Returning early here also skips publish.
        if (active.isEmpty()) return false
        // The config value is a percentage, so 50 gives a master gain of 0.5.
        val master = PolyPlusConfig.voiceSoundboardVolume / 100f
        var mixed = false
        for (playback in active) {
            if (playback.stopped || !playback.send) continue
            // Sending isn't allowed: this copy stops going to the call.
            if (!allowed) {
                playback.send = false
                continue
            }
            // The samples are mono and the frame takes one sample per element, so sent is a plain
            // index into pcm.
            val start = playback.sent
            if (start >= playback.pcm.size) continue
            // For example, a per-sound volume of 1.5 with master 0.5 gives a gain of 0.75.
            val gain = volumeOf(playback.id) * master
            // With a 960-sample frame and 500 samples left, count is 500 and the rest of the frame
            // is left as it was.
            val count = min(frame.size, playback.pcm.size - start)
            if (gain > 0f) {
                // float mixing + clipping
                for (i in 0 until count) frame[i] = clip(frame[i] + playback.pcm[start + i] * gain)
                mixed = true
            }
            // The cursor advances even at zero gain, so a silent copy keeps time and still
            // finishes.
            playback.sent = start + count
        }
        // Runs on the audio thread each frame, dropping copies that are done.
        publish()
        return mixed
    }

    /**
     * Adds every playing sound to the local monitor frame. Returns whether anything was added.
     *
     * Previews ignore the monitor slider and play at their own volume.
     */
    internal fun mixMonitor(out: ShortArray): Boolean {
        if (active.isEmpty()) return false
        val hear = PolyPlusConfig.voiceSoundboardMonitor / 100f
        var busy = false
        // out holds interleaved stereo, so it has half as many frames as elements, and each mono
        // sample goes to both channels.
        val frames = out.size / 2
        for (playback in active) {
            if (playback.stopped || !playback.monitored) continue
            val start = playback.heard
            if (start >= playback.pcm.size) continue
            // Unlike mixOutgoing, busy is set even when the gain is zero, so a muted copy still
            // counts as activity.
            busy = true
            // For example, volume 2 with a monitor setting of 25 gives 0.5, while a preview at
            // volume 2 plays at 2.
            val gain = volumeOf(playback.id) * if (playback.preview) 1f else hear
            val count = min(frames, playback.pcm.size - start)
            if (gain > 0f) {
                for (i in 0 until count) {
                    val sample = playback.pcm[start + i] * gain
                    out[i * 2] = clip(out[i * 2] + sample)
                    out[i * 2 + 1] = clip(out[i * 2 + 1] + sample)
                }
            }
            playback.heard = start + count
        }
        publish()
        return busy
    }

    /**
     * toInt truncates toward zero, then the value is clamped: 40000.7 becomes 32767 and -12.9
     * becomes -12.
     */
    private fun clip(value: Float) = value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    /** Drops finished playback and tells the UI which tiles are still making noise. */
    private fun publish() = synchronized(_playing) {
        val now = System.currentTimeMillis()
        // removeIf on the copy-on-write list swaps in a new array, so a mixer already iterating
        // keeps its old snapshot.
        active.removeIf { it.done(now) }
        val ids = active.mapTo(HashSet()) { it.id }
        // Adding pending keys keeps a decoding sound marked as playing before it has a Playback.
        ids.addAll(pending.keys)
        if (ids != _playing.value) _playing.value = ids
    }

    /**
     * Decodes a sound, from the cache when the file is unchanged.
     *
     * Runs on the IO dispatcher, off the render thread.
     */
    private fun load(sound: Sound): ShortArray? {
        // An unreadable time becomes 0, and a cached entry is reused only if it recorded the same
        // value.
        val modified = runCatching { Files.getLastModifiedTime(sound.path).toMillis() }.getOrDefault(0L)
        synchronized(cache) {
            // synchronized is inline, so this return leaves load itself with the cached samples.
            cache[sound.id]?.takeIf { it.modified == modified }?.let { return it.pcm }
        }

        // The decode runs outside the cache lock, so a slow file never holds up other lookups.
        return runCatching { SoundDecoder.decode(sound.path) }
            .onSuccess { pcm -> synchronized(cache) { cache[sound.id] = Decoded(modified, pcm) } }
            .onFailure { error ->
                LOGGER.warn("Couldn't load soundboard sound {}", sound.path, error)
                // A SoundException with a message gives "name: message"; any other failure gives
                // the generic line.
                _problem.value = (error as? SoundException)?.message?.let { "${sound.name}: $it" }
                    ?: "Couldn't play ${sound.name}."
            }
            .getOrNull()
    }

    /**
     * Copies a file into the sounds folder so it shows up next time.
     *
     * The file is decoded once before it is copied, so a bad one is refused here and never copied. Returns the
     * problem, or null on success.
     */
    suspend fun add(source: Path): String? = withContext(Dispatchers.IO) {
        // Returns early with a message, so nothing is decoded or copied for an unsupported type.
        if (!SoundDecoder.supports(source)) return@withContext "That file type isn't supported. Use ${SoundDecoder.FORMATS}."
        try {
            // The decoded result is discarded; the call only checks that the file can be decoded.
            SoundDecoder.decode(source)
            Files.createDirectories(folder)
            val target = freeName(source.fileName.toString())
            // COPY_ATTRIBUTES carries the modification time over, which is what the cache
            // compares. Without REPLACE_EXISTING, the copy would fail if the target existed;
            // freeName avoids that.
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES)
            _sounds.value = scan()
            null
        } catch (error: SoundException) {
            error.message
        } catch (error: Exception) {
            LOGGER.warn("Couldn't add soundboard sound {}", source, error)
            "Couldn't copy that file into your sounds folder."
        }
    }

    /** Picks a name that doesn't collide, so importing a second "beep.wav" can't overwrite the first. */
    private fun freeName(name: String): Path {
        // For "beep.wav" when "beep.wav" and "beep (2).wav" exist, the loop tries 1 and 2, then
        // returns "beep (3).wav".
        val base = name.substringBeforeLast('.')
        val extension = name.substringAfterLast('.', "")
        fun candidate(n: Int) = if (n == 1) folder.resolve(name)
        else folder.resolve("$base ($n).$extension")

        var n = 1
        var target = candidate(n++)
        while (Files.exists(target)) target = candidate(n++)
        return target
    }

    /** Deletes the file and forgets everything about the sound. */
    fun remove(sound: Sound) {
        // Stopping and forgetting happen on the calling thread; deleting the file, clearing the
        // cache and rescanning follow on the IO dispatcher.
        stop(sound.id)
        forget(sound.id)
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            runCatching { Files.deleteIfExists(sound.path) }.onFailure { LOGGER.warn("Couldn't delete soundboard sound {}", sound.path, it) }
            synchronized(cache) { cache.remove(sound.id) }
            _sounds.value = scan()
        }
    }

    private fun forget(id: String) {
        // Each setting is rewritten only if the id was in it, but the config is saved either way.
        if (id in volumes) {
            volumes = volumes - id
            PolyPlusConfig.voiceSoundVolumes = encodeVolumes(volumes)
        }
        if (id in favorites) {
            favorites = favorites - id
            PolyPlusConfig.voiceSoundFavorites = encodeSet(favorites)
        }
        PolyPlusConfig.save()
    }

    fun volumeOf(id: String): Float = volumes[id] ?: DEFAULT_VOLUME

    fun setVolume(id: String, volume: Float) {
        // For example, 3 clamps to 2 and -1 to 0. The config is updated here but not saved; save()
        // writes it later.
        val clamped = volume.coerceIn(0f, MAX_VOLUME)
        volumes = if (clamped == DEFAULT_VOLUME) volumes - id else volumes + (id to clamped)
        PolyPlusConfig.voiceSoundVolumes = encodeVolumes(volumes)
    }

    fun isFavorite(id: String) = id in favorites

    fun toggleFavorite(id: String) {
        favorites = if (id in favorites) favorites - id else favorites + id
        PolyPlusConfig.voiceSoundFavorites = encodeSet(favorites)
        PolyPlusConfig.save()
    }

    /** Writes the config to disk. */
    fun save() {
        PolyPlusConfig.save()
    }

    /**
     * Keys are URL-encoded, so a comma or '=' in a file name becomes %2C or %3D and cannot break
     * the split in the parsers.
     */
    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8)
    /**
     * A malformed escape makes the decoder throw, and then the raw text is kept.
     */
    private fun decode(value: String) = runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8) }.getOrDefault(value)
    private fun encodeVolumes(map: Map<String, Float>) = map.entries.joinToString(",") { "${encode(it.key)}=${it.value}" }
    private fun encodeSet(set: Set<String>) = set.joinToString(",") { encode(it) }

    private fun parseVolumes(raw: String): Map<String, Float> {
        val out = mutableMapOf<String, Float>()
        // Entries without '=' or a number are skipped: "beep.wav=1.5,x" gives {beep.wav=1.5}, and
        // an empty string yields an empty map.
        for (entry in raw.split(',')) {
            val key = decode(entry.substringBefore('=', "").trim())
            val value = entry.substringAfter('=', "").toFloatOrNull() ?: continue
            if (key.isEmpty()) continue
            out[key] = value.coerceIn(0f, MAX_VOLUME)
        }
        return out
    }

    /**
     * An empty config string splits into one empty entry, which the filter drops, giving an empty
     * set.
     */
    private fun parseSet(raw: String) =
        raw.split(',').map { decode(it.trim()) }.filter { it.isNotEmpty() }.toSet()

    /** [send] and the progress fields are volatile because the audio thread reads and updates them. */
    private class Playback(val id: String, val pcm: ShortArray, send: Boolean) {
        @Volatile
        var send: Boolean = send

        /** A copy that was never sent to the call; it ignores the monitor slider. */
        val preview: Boolean = !send

        // Used only by the time limit in done.
        val startedAt = System.currentTimeMillis()

        // sent and heard are independent cursors into pcm: mixOutgoing moves sent, and mixMonitor
        // moves heard.
        @Volatile
        var sent = 0

        @Volatile
        var heard = 0

        @Volatile
        var monitored = true

        @Volatile
        var stopped = false

        fun done(now: Long): Boolean {
            if (stopped) return true
            // Drop a copy that has run well past its length at 48 kHz.
            if (now - startedAt > pcm.size * 1000L / 48000 + STUCK_GRACE_MS) return true
            // A copy that is neither sent nor monitored counts as done at once.
            val sendDone = !send || sent >= pcm.size
            val heardDone = !monitored || heard >= pcm.size
            return sendDone && heardDone
        }
    }

    /**
     * modified is the file time in milliseconds when decoded, or 0 if it couldn't be read.
     */
    private class Decoded(val modified: Long, val pcm: ShortArray)

    /** One sound file. [id] is the file name and is what the grid keys its state on. */
    data class Sound(val id: String, val name: String, val path: Path)
}
