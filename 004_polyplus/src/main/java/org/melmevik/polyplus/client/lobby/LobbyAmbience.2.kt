/*
 * Plays lobby music while the lobby screen is up: a one-shot startup sound that hands off to
 * looping layers chosen from config, the scene and the sky mood. startup() plays the intro and
 * sets a nanosecond deadline, and onFrame() watches that deadline and then calls begin() to probe
 * layer files and start the chosen layer. tick() assumes calls 0.05 s apart. Each call drops
 * stalled sounds, eases voice weights toward their targets, fades a shared presence multiplier,
 * and pushes gains through apply(). All three entry points share the object's fields, and halt()
 * resets them.
 */
package org.melmevik.polyplus.client.lobby

import java.util.Locale
import kotlin.math.exp
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_28706180
import net.minecraft.unmapped.C_53396390
import org.lwjgl.opengl.Display
import org.melmevik.oneconfig.internal.ui.sound.UiSounds
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

object LobbyAmbience {
    private const val NAMESPACE = "polyplus"
    private const val STARTUP = "startup"

    /**
     * key names both the sound event "lobby/<key>" and the file "sounds/lobby/<key>.ogg"; ordinal
     * indexes the arrays built by targets().
     */
    private enum class Layer(
        val key: String,
    ) {
        DAY("day"),
        NIGHT("night"),
        GOLDEN("golden"),
        AURORA("aurora"),
        BUILDING("interior_building"),
        CAVE("interior_cave"),
        NETHER("nether"),
        END("the_end"),
    }

    /**
     * born is the clock tick at creation, so a stalled sound is only treated as stopped after
     * SETTLE_TICKS; weight is this voice's mix share, multiplied by presence and volume in
     * apply().
     */
    private class Voice(
        val layer: Layer,
        val sound: AmbienceSound,
        val born: Int,
    ) {
        var weight = 0f
    }

    private const val TICK_SECONDS = 0.05f
    private const val EASE_SECONDS = 0.6f
    /**
     * Per-tick factor for an exponential approach with a 0.6 s time constant: 1 - exp(-0.05/0.6) ≈
     * 0.08, so each tick closes about 8% of the gap to the target.
     */
    private val EASE = 1f - exp(-TICK_SECONDS / EASE_SECONDS)

    /**
     * Per tick, presence rises by about 0.083 and reaches 1 in about 12 ticks; it falls by 0.1 (10
     * ticks) or, while departing, by 0.05 (20 ticks).
     */
    private const val FADE_IN_SECONDS = 0.6f
    private const val FADE_OUT_SECONDS = 0.5f
    private const val DEPART_FADE_SECONDS = 1f
    /**
     * 40 ticks (2 s) of grace after creation before active() returning false counts as the sound
     * having stopped.
     */
    private const val SETTLE_TICKS = 2 * 20

    /**
     * A failed begin() waits 100 ticks before the next try, and usable() skips a layer whose voice
     * stopped on its own for 200 ticks.
     */
    private const val RETRY_TICKS = 5 * 20
    private const val FAILED_TICKS = 10 * 20

    /**
     * The intro hands off after its own length or 3.2 s, whichever is shorter. Layers started at
     * handoff ramp in over 0.4 s.
     */
    private const val HANDOFF_SECONDS = 3.2
    private const val INITIAL_FADE_NANOS = 400_000_000L

    /**
     * Order matters: maxByOrNull in desired() keeps the first of equal strengths.
     */
    private val OUTDOOR = listOf(Layer.DAY, Layer.NIGHT, Layer.GOLDEN, Layer.AURORA)

    /**
     * Matched against the scene biome after its namespace prefix is removed and it is lowercased.
     */
    private val NETHER_BIOMES =
        setOf(
            "nether_wastes",
            "crimson_forest",
            "warped_forest",
            "soul_sand_valley",
            "basalt_deltas",
            "hell",
        )

    private val END_BIOMES =
        setOf(
            "the_end",
            "end_highlands",
            "end_midlands",
            "small_end_islands",
            "end_barrens",
            "sky",
        )

    @JvmStatic
    fun holdsMusic(): Boolean = playing() || ownsMusic(Minecraft.m_20213497())

    private fun playing(): Boolean = voices.isNotEmpty() || intro != null

    /**
     * Claims only while lobbyUp(). It claims when music is muted, or when the choice is not
     * MINECRAFT and is OFF, came out unavailable from begin(), or is inaudible. A looping,
     * audible, available choice does not claim here; playing() covers that case.
     */
    private fun ownsMusic(mc: Minecraft): Boolean = lobbyUp(mc) && (PolyPlusLobbyConfig.lobbyMusicMuted ||
        PolyPlusLobbyConfig.lobbyMusic != LobbyMusic.MINECRAFT &&
        (!unavailable || !loops() || !audible(mc)))

    /**
     * Nonzero while the intro plays ahead of its handoff; tick() freezes joining, easing and
     * dropping in that window.
     */
    private fun handingOff(): Boolean = dueNanos != 0L

    private fun loops(): Boolean =
        when (PolyPlusLobbyConfig.lobbyMusic) {
            LobbyMusic.MINECRAFT, LobbyMusic.OFF -> false
            else -> true
        }

    private fun fixed(): Layer? =
        when (PolyPlusLobbyConfig.lobbyMusic) {
            LobbyMusic.DAY -> Layer.DAY
            LobbyMusic.NIGHT -> Layer.NIGHT
            LobbyMusic.SUNSET -> Layer.GOLDEN
            LobbyMusic.AURORA -> Layer.AURORA
            LobbyMusic.HOME -> Layer.BUILDING
            LobbyMusic.CAVE -> Layer.CAVE
            LobbyMusic.NETHER -> Layer.NETHER
            LobbyMusic.THE_END -> Layer.END
            else -> null
        }

    /**
     * Signature of the Vorbis identification header, which oggSeconds() searches for to read the
     * sample rate.
     */
    private val VORBIS = byteArrayOf(0x01, 'v'.code.toByte(), 'o'.code.toByte(), 'r'.code.toByte(), 'b'.code.toByte(), 'i'.code.toByte(), 's'.code.toByte())
    private var voices: List<Voice> = emptyList()
    private var intro: AmbienceSound? = null
    private var introBorn = 0
    /**
     * Shared fade multiplier for every voice and the intro. It can dip below 0 on the tick it
     * empties, and halt() sets it back to 0.
     */
    private var presence = 0f
    private var leaving = false
    private var departing = false
    private var clock = 0
    /**
     * Starts at 0, so the first begin() attempt happens on the first eligible tick.
     */
    private var retry = 0
    /**
     * Set on the first startup() call even when it returns early, so the intro is tried once;
     * tick() also waits for it while StartupOverlay.active.
     */
    private var introClaimed = false
    /**
     * Layers whose .ogg was found at the last begin(); usable() rejects the rest.
     */
    private var present: Set<Layer> = emptySet()
    private val failedAt = HashMap<Layer, Int>()
    /**
     * Cache for place(): a scene is looked up and classified only when LobbyScene.currentId
     * changes.
     */
    private var sceneKey: String? = null
    private var scenePlace: Layer? = null

    /**
     * ownsMusic() from the previous tick, so the release calls run only on a false-to-true change.
     */
    private var silenced = false
    private var unavailable = false

    private var dueNanos = 0L

    /**
     * The checks run first, then the file is read and timed, then halt() clears any layers. The
     * method returns quietly if the file is missing or its length can't be parsed. presence is
     * forced to 1 so apply() keeps the intro at full volume.
     */
    fun startup() {
        if (introClaimed) return
        introClaimed = true
        val mc = Minecraft.m_20213497()
        if (!loops() || !audible(mc) || !lobbyUp(mc)) return
        val bytes = read(mc, file(STARTUP)) ?: return
        val seconds = oggSeconds(bytes) ?: return
        halt(mc)
        mc.m_80883570().m_96962080()
        val sound = AmbienceSound(event(STARTUP), false)
        sound.gain = volume()
        presence = 1f
        mc.m_08508000().m_76360080(sound)
        intro = sound
        introBorn = clock
        // Example: a 2.5 s intro hands off after 2.5e9 ns, and a 10 s intro after 3.2e9 ns.
        dueNanos = System.nanoTime() + (minOf(seconds, HANDOFF_SECONDS) * 1_000_000_000.0).toLong()
    }

    /**
     * Only marks a departure when something plays, selecting the slower fade. tick() clears the
     * mark once sound has stopped and the lobby is gone.
     */
    fun depart() {
        if (playing()) departing = true
    }

    fun arrive() {
        departing = false
    }

    /**
     * Clears dueNanos before calling begin(), so the handoff fires once.
     */
    fun onFrame() {
        if (dueNanos == 0L || System.nanoTime() < dueNanos) return
        dueNanos = 0L
        begin(Minecraft.m_20213497(), fromSilence = true)
    }

    fun tick() {
        val mc = Minecraft.m_20213497()
        AmbienceQuiet.tick()
        clock++

        val quiet = ownsMusic(mc)
        if (quiet && !silenced) {
            mc.m_80883570().m_96962080()
            UiSounds.releaseAmbience()
        }
        silenced = quiet

        if (departing && !playing() && !lobbyUp(mc)) departing = false

        val wanted =
            lobbyUp(mc) && audible(mc) && !mutedUnfocused(mc) && !AmbienceQuiet.quiet && !departing &&
                (!StartupOverlay.active || introClaimed)

        // With nothing playing, a start needs wanted, looping and a READY scene. After a failure
        // retry is 100, so the next begin() comes 100 eligible ticks later; a success leaves it at
        // 0 or below, so a later silence restarts at once.
        if (!playing()) {
            if (!wanted || !loops() || LobbyScene.phase != LobbyScene.Phase.READY) return
            retry--
            if (retry <= 0) {
                if (!begin(mc, fromSilence = false)) retry = RETRY_TICKS
            }
            return
        }

        // Also true when lobbyMusic turns non-looping while only layers play.
        leaving = !wanted || (!loops() && intro == null)

        // A sound past its grace period that active() reports as stopped is cleared. Voices
        // cleared this way are marked failed, so usable() holds their layer back.
        val gone = intro
        if (gone != null && clock - introBorn > SETTLE_TICKS && !active(mc, gone)) {
            intro = null
        }
        voices.filter { clock - it.born > SETTLE_TICKS && !active(mc, it.sound) }.forEach { drop(mc, it, failed = true) }

        val layers = desired()
        val handoff = handingOff()
        // Newly desired layers join at weight 0 and ease in while undesired ones ease out, which
        // gives a crossfade.
        if (!leaving && !handoff) join(mc, layers, initial = null)

        val targets = targets(layers)
        // Example: a voice starting at 0 with target 1 reaches about 0.08 after one tick and about
        // 0.81 after 20 ticks.
        if (!handoff) for (voice in voices) voice.weight += (targets[voice.layer.ordinal] - voice.weight) * EASE

        // From weight 1, falling below 0.0001 takes about 111 ticks (5.5 s).
        if (!handoff) {
            voices
                .filter { it.layer !in layers && it.weight < 0.0001f }
                .forEach { drop(mc, it, failed = false) }
        }

        presence = if (leaving) presence - TICK_SECONDS / (if (departing) DEPART_FADE_SECONDS else FADE_OUT_SECONDS) else minOf(1f, presence + TICK_SECONDS / FADE_IN_SECONDS)

        if (presence <= 0f || !playing()) halt(mc) else apply()
    }

    /**
     * Returns false and records unavailable when no usable layer exists. On handoff (fromSilence)
     * presence is kept and voices get a 0.4 s nanosecond ramp. On the retry path presence drops to
     * 0 so tick() fades it in. Either way, layers start at full weight.
     */
    private fun begin(mc: Minecraft, fromSilence: Boolean): Boolean {
        val court = Layer.entries.filterTo(HashSet()) { exists(mc, file(it.key)) }
        present = court
        if (!fromSilence) presence = 0f
        leaving = false

        val layers = desired()
        join(mc, layers, targets(layers))

        unavailable = voices.isEmpty()
        if (unavailable) return false

        mc.m_80883570().m_96962080()
        UiSounds.releaseAmbience()

        if (fromSilence) {
            val began = System.nanoTime()
            val start: () -> Long = { began }
            val fade = fadeFrom(start)
            for (voice in voices) voice.sound.fade = fade
        }
        apply()
        return true
    }

    /**
     * Linear 0 to 1 over INITIAL_FADE_NANOS since start(). Example: 200 ms in it gives 0.5, and it
     * stays at 1 after 400 ms. A start of 0 yields 0.
     */
    private fun fadeFrom(start: () -> Long): () -> Float =
        {
            val from = start()
            if (from == 0L) {
                0f
            } else {
                ((System.nanoTime() - from).toFloat() / INITIAL_FADE_NANOS).coerceIn(0f, 1f)
            }
        }

    /**
     * Adds a voice, born now, for each wanted layer not yet voiced, and leaves existing voices
     * untouched. Its weight comes from initial or 0, and its gain is set before it is passed to
     * m_08508000().m_76360080.
     */
    private fun join(
        mc: Minecraft,
        layers: List<Layer>,
        initial: FloatArray?,
    ) {
        val have = voices.mapTo(HashSet()) { it.layer }
        val fresh =
            layers
                .filter { it !in have }
                .map { layer ->
                    Voice(layer, AmbienceSound(event(layer.key), true), clock).apply {
                        weight = initial?.get(layer.ordinal) ?: 0f
                        sound.gain = presence * volume() * weight
                    }
                }
        if (fresh.isEmpty()) return
        fresh
            .onEach { mc.m_08508000().m_76360080(it.sound) }
            .also { if (it.isEmpty()) return }
            .let { voices = voices + it }
    }

    private fun drop(
        mc: Minecraft,
        voice: Voice,
        failed: Boolean,
    ) {
        voice.sound.ended = true
        mc.m_08508000().m_46369840(voice.sound)
        voices = voices - voice
        // Recording the tick lets usable() hold this layer back for FAILED_TICKS.
        if (failed) failedAt[voice.layer] = clock
    }

    private fun halt(mc: Minecraft) {
        // Cancels any pending handoff as well.
        dueNanos = 0L
        (voices.map { it.sound } + listOfNotNull(intro)).forEach {
            it.ended = true
            mc.m_08508000().m_46369840(it)
        }
        voices = emptyList()
        intro = null
        presence = 0f
        leaving = false
    }

    /**
     * Example: volume() 0.1425 and presence 0.5 give a weight-1 voice a gain of 0.07125.
     */
    private fun apply() {
        val level = presence * volume()
        for (voice in voices) voice.sound.gain = level * voice.weight
        intro?.gain = level
    }

    private fun usable(layer: Layer): Boolean {
        if (layer !in present) return false
        val at = failedAt[layer] ?: return true
        return clock - at > FAILED_TICKS
    }

    /**
     * Returns at most one layer. Priority is the fixed config layer, then the scene place, then
     * the strongest outdoor layer, and an unusable pick falls through. Example: golden 0.2, night
     * 0.5 and no aurora give clear 0.8, DAY 0.4, NIGHT 0.4 and GOLDEN 0.2; the tie goes to DAY.
     */
    private fun desired(): List<Layer> {
        if (!loops()) return emptyList()
        fixed()?.takeIf(::usable)?.let { return listOf(it) }

        val mood = LobbySky.mood
        place(mood)?.takeIf(::usable)?.let { return listOf(it) }

        val clear = 1f - mood.golden
        val strength =
            mapOf(
                Layer.DAY to clear * (1f - mood.night),
                Layer.NIGHT to if (mood.aurora > 0f) 0f else clear * mood.night,
                Layer.AURORA to if (mood.aurora > 0f) clear * mood.night else 0f,
                Layer.GOLDEN to mood.golden,
            )
        return OUTDOOR.filter(::usable).maxByOrNull { strength.getValue(it) }?.let(::listOf) ?: emptyList()
    }

    private fun targets(layers: List<Layer>): FloatArray =
        FloatArray(Layer.entries.size).also { weights ->
            for (layer in layers) weights[layer.ordinal] = 1f
        }

    /**
     * Realm is checked before biome, and cave or indoor settings count only if neither matches. A
     * lookup that throws counts as no scene. Example: "minecraft:Crimson_Forest" becomes
     * "crimson_forest", which gives NETHER. The mood.interior fallback is not cached.
     */
    private fun place(mood: LobbyMood): Layer? {
        val id = LobbyScene.currentId
        if (id != sceneKey) {
            sceneKey = id
            scenePlace =
                id
                    ?.let { runCatching { LobbyScene.findScene(it) }.getOrNull() }
                    ?.let { scene ->
                        val biome = scene.biome.substringAfter(':').lowercase(Locale.ROOT)
                        when {
                            scene.realm == LobbyRealm.NETHER -> Layer.NETHER
                            scene.realm == LobbyRealm.END -> Layer.END
                            biome in NETHER_BIOMES -> Layer.NETHER
                            biome in END_BIOMES -> Layer.END
                            scene.setting == LobbySceneScore.Profile.CAVE -> Layer.CAVE
                            scene.setting == LobbySceneScore.Profile.INDOOR -> Layer.BUILDING
                            else -> null
                        }
                    }
        }
        return scenePlace ?: if (mood.interior) Layer.BUILDING else null
    }

    private fun lobbyUp(mc: Minecraft): Boolean = mc.getLevel() == null && LobbyScene.phase != LobbyScene.Phase.FAILED && (ClientPlatform.currentScreen() is PolyPlusLobbyScreen || LobbyScene.showing())

    /**
     * Example: lobbyMusicVolume 50 gives 0.285 × 0.5 = 0.1425; values above 100 clamp to 0.285.
     */
    private fun volume(): Float {
        PolyPlusLobbyConfig.inheritMusicVolume()
        return AMBIENCE_GAIN * (PolyPlusLobbyConfig.lobbyMusicVolume / 100f).coerceIn(0f, 1f)
    }

    private fun mutedUnfocused(mc: Minecraft): Boolean = PolyPlusLobbyConfig.muteLobbyMusicUnfocused && !Display.isActive()

    private fun audible(mc: Minecraft): Boolean =
        !PolyPlusLobbyConfig.lobbyMusicMuted &&
            volume() > 0f &&
            mc.f_58088711.m_19614245(C_28706180.f_07609830) > 0f

    private fun active(
        mc: Minecraft,
        sound: AmbienceSound,
    ): Boolean = mc.m_08508000().m_92956382(sound)

    private fun event(name: String): C_22168528 = C_22168528(NAMESPACE, "lobby/$name")

    private fun file(name: String): C_22168528 = C_22168528(NAMESPACE, "sounds/lobby/$name.ogg")

    /**
     * A resource counts as existing if it opens and closes; any exception reads as absent.
     */
    private fun exists(
        mc: Minecraft,
        id: C_22168528,
    ): Boolean =
        runCatching {
            mc.m_11332062().m_47960211(id).m_96038928().close()
        }.isSuccess

    private fun read(
        mc: Minecraft,
        id: C_22168528,
    ): ByteArray? =
        runCatching {
            mc.m_11332062().m_47960211(id).m_96038928().use { it.readAllBytes() }
        }.getOrNull()

    /**
     * Returns null if either header is missing or a count is not positive. The rate sits 12 bytes
     * into the identification header, after the type byte, signature, version and channel count.
     * Example: 132300 samples at 44100 Hz give 3.0 s.
     */
    private fun oggSeconds(bytes: ByteArray): Double? {
        val header = indexOf(bytes, VORBIS)
        if (header < 0 || header + 16 > bytes.size) return null
        val rate = littleEndian(bytes, header + 12, 4)
        // Walk back to the last "OggS" page; its granule position is the total sample count.
        var page = bytes.size - 27
        while (page >= 0 && (bytes[page] != 0x4F.toByte() || bytes[page + 1] != 0x67.toByte() || bytes[page + 2] != 0x67.toByte() || bytes[page + 3] != 0x53.toByte() || bytes[page + 4] != 0.toByte())) {
            page--
        }
        if (page < 0 || rate <= 0L) return null
        val samples = littleEndian(bytes, page + 6, 8)
        return if (samples <= 0L) null else samples.toDouble() / rate
    }

    /**
     * A pattern longer than bytes makes the range empty, so the result is -1.
     */
    private fun indexOf(
        bytes: ByteArray,
        pattern: ByteArray,
    ): Int {
        val last = bytes.size - pattern.size
        for (start in 0..last) {
            if (pattern.indices.all { bytes[start + it] == pattern[it] }) return start
        }
        return -1
    }

    /**
     * Unsigned little-endian read: 0x44 0xAC 0x00 0x00 gives 0xAC44 = 44100. Eight 0xFF bytes give
     * -1, which oggSeconds() rejects.
     */
    private fun littleEndian(
        bytes: ByteArray,
        offset: Int,
        count: Int,
    ): Long {
        var value = 0L
        for (i in count - 1 downTo 0) value = (value shl 8) or (bytes[offset + i].toLong() and 0xFF)
        return value
    }

    private const val AMBIENCE_GAIN = 0.285f
}
