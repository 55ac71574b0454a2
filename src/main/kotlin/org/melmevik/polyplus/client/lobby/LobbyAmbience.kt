/*
 * Plays the lobby's ambience from client ticks while no world is loaded. There is an optional
 * one-shot startup intro, followed by a looping layer chosen from config, from the current scene's
 * realm or setting, or from the sky mood. tick is the hub: it decides whether ambience is wanted,
 * starts it through begin, and keeps the voice list in step with desired. It also eases each
 * voice's weight toward its target and scales every gain by a shared presence fade. New sounds are
 * wrapped in LobbySoundGate groups so that layers started under the intro wait behind it, and halt
 * cancels those gates and resets the shared state together. startup acts at most once, and until
 * it is called tick holds back while the startup overlay is active.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.audio.Channel
import kotlin.math.exp
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundSource
import org.melmevik.oneconfig.internal.ui.sound.UiSounds
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ChannelHandleAccessor
import org.melmevik.polyplus.mixin.client.access.SoundEngineAccessor
import org.melmevik.polyplus.mixin.client.access.SoundManagerAccessor

internal object LobbyAmbience {
    private const val NAMESPACE = "polyplus"
    private const val STARTUP = "startup"

    /**
     * One client tick in seconds, and every per-tick fade step divides by it. For example, a
     * fade-in adds 0.05 / 0.6 ≈ 0.083 to presence each tick, so it reaches 1 in 12 ticks.
     */
    private const val TICK_SECONDS = 0.05f
    private const val EASE_SECONDS = 0.6f
    private const val FADE_IN_SECONDS = 0.6f
    private const val FADE_OUT_SECONDS = 0.5f
    private const val DEPART_FADE_SECONDS = 1f
    /**
     * This is 40 ticks, two seconds, during which a new sound that reads as inactive is not yet
     * treated as ended, since its channel may not be open.
     */
    private const val SETTLE_TICKS = 40
    private const val RETRY_TICKS = 100
    private const val FAILED_TICKS = 200
    /**
     * Upper bound on how long layers wait behind the intro. A 5 s intro gives 3.2 s, and a 2 s
     * intro gives 2 s.
     */
    private const val HANDOFF_SECONDS = 3.2
    private const val INITIAL_FADE_NANOS = 400_000_000L
    /**
     * Ceiling on output gain, reached at a configured volume of 100 or more.
     */
    private const val AMBIENCE_GAIN = 0.285f

    /**
     * Each key names both the sound event lobby/<key> and the file sounds/lobby/<key>.ogg. The
     * ordinal indexes the arrays built by targets.
     */
    private enum class Layer(val key: String) {
        DAY("day"),
        NIGHT("night"),
        GOLDEN("golden"),
        AURORA("aurora"),
        BUILDING("interior_building"),
        CAVE("interior_cave"),
        NETHER("nether"),
        END("the_end"),
    }

    // A layer keeps ducking on its own for a while after it stops being wanted, so that a
    // layer returning before it reaches silence is steered again rather than restarted.
    private class Voice(val layer: Layer, val sound: AmbienceSound, val born: Int) {
        /**
         * Share of presence this voice plays at, from 0 to 1. It eases toward its target each
         * tick, but snaps to it during the intro handoff.
         */
        var weight = 0f
    }

    /**
     * Fraction of the remaining gap a weight closes per tick, about 0.08, which gives a 0.6 s time
     * constant. A weight rising from 0 is near 0.63 after 12 ticks.
     */
    private val EASE = 1f - exp(-TICK_SECONDS / EASE_SECONDS)

    /**
     * Candidates for the mood-based choice. Their order breaks ties in desired, because
     * maxByOrNull keeps the first largest value.
     */
    private val OUTDOOR = listOf(Layer.DAY, Layer.NIGHT, Layer.GOLDEN, Layer.AURORA)

    /**
     * Compared against the path of a scene's biome id, after the namespace has been cut off.
     */
    private val NETHER_BIOMES = setOf(
        "nether_wastes",
        "crimson_forest",
        "warped_forest",
        "soul_sand_valley",
        "basalt_deltas",
        "hell",
    )

    private val END_BIOMES = setOf(
        "the_end",
        "end_highlands",
        "end_midlands",
        "small_end_islands",
        "end_barrens",
        "sky",
    )

    /**
     * Start of the Vorbis identification header: the packet type byte 1 followed by the codec
     * name.
     */
    private val VORBIS = byteArrayOf(0x01, 'v'.code.toByte(), 'o'.code.toByte(), 'r'.code.toByte(), 'b'.code.toByte(), 'i'.code.toByte(), 's'.code.toByte())

    /**
     * Each change reassigns a new list. Because desired yields at most one layer and join skips
     * layers already present, each layer has at most one voice.
     */
    private var voices = listOf<Voice>()

    private var intro: AmbienceSound? = null
    private var introBorn = 0
    /**
     * Overall fade from 0 to 1, multiplied into every gain. begin zeroes it except after the
     * intro, which sets it to 1.
     */
    private var presence = 0f

    private var leaving = false
    /**
     * Set by depart and cleared by arrive or by tick once stale. While it is set, wanted is false
     * and presence falls at 0.05 per tick instead of 0.1.
     */
    private var departing = false

    private var clock = 0
    /**
     * Ticks left before begin may be tried again. Its starting value of 0 lets the first eligible
     * tick try at once.
     */
    private var retry = 0
    private var introClaimed = false

    /**
     * Layers whose ogg file exists. begin recomputes this on each attempt.
     */
    private var present = emptySet<Layer>()
    /**
     * Tick at which each layer last failed to start or ended by itself.
     */
    private val failedAt = HashMap<Layer, Int>()

    /**
     * Last scene id seen by place, cached together with scenePlace so the scene lookup only reruns
     * when the id changes.
     */
    private var sceneKey: String? = null
    private var scenePlace: Layer? = null

    /**
     * ownsMusic's result on the previous tick, so Minecraft's music is stopped only on the tick it
     * turns true.
     */
    private var silenced = false
    /**
     * True when the last begin started no voice. In looping modes with audible sound, ownsMusic
     * then lets Minecraft's music play.
     */
    private var unavailable = false

    // Gate on the intro's channel; layers started while it plays are held behind it.
    private var introGate: LobbySoundGate.Group? = null
    /**
     * Nanoseconds layers wait after the intro's gate starts. It is 0 when there is no intro.
     */
    private var introDelay = 0L
    /**
     * One gate per batch of voices started by join. The newest gate drives a fresh batch's fade.
     */
    private val layerGates = ArrayList<LobbySoundGate.Group>()

    @JvmStatic
    fun holdsMusic(): Boolean = playing() || ownsMusic(Minecraft.getInstance())

    private fun playing(): Boolean = voices.isNotEmpty() || intro != null

    /**
     * True in the lobby when the music is muted, or when a mode other than MINECRAFT is chosen.
     * The one exception is a looping, audible mode whose last begin found no playable layer.
     */
    private fun ownsMusic(mc: Minecraft): Boolean =
        lobbyUp(mc) && (
            PolyPlusLobbyConfig.lobbyMusicMuted ||
                (PolyPlusLobbyConfig.lobbyMusic != LobbyMusic.MINECRAFT &&
                    !(unavailable && loops() && audible(mc)))
        )

    /**
     * True from gate creation until introDelay has elapsed. A startedAt of 0 means the intro's
     * channel has not opened yet.
     */
    private fun handingOff(): Boolean =
        introGate?.let { it.startedAt == 0L || System.nanoTime() - it.startedAt < introDelay } ?: false

    private fun loops(): Boolean = when (PolyPlusLobbyConfig.lobbyMusic) {
        LobbyMusic.MINECRAFT, LobbyMusic.OFF -> false
        else -> true
    }

    private fun fixed(): Layer? = when (PolyPlusLobbyConfig.lobbyMusic) {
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

    @Suppress("unused")
    fun startup() {
        if (introClaimed) return
        introClaimed = true

        val mc = Minecraft.getInstance()
        // introClaimed is already set, so each of these early returns gives up the intro for good.
        if (!loops() || !audible(mc) || !lobbyUp(mc)) return

        // A file that cannot be read, or whose length cannot be worked out, skips the intro
        // entirely.
        val seconds = read(mc, file(STARTUP))?.let { oggSeconds(it) } ?: return

        // The intro is the lobby's own sound rather than a bed, so no Minecraft track may
        // sit underneath it.
        halt(mc)
        mc.musicManager.stopPlaying()

        val sound = AmbienceSound(event(STARTUP), false).apply { gain = volume() }
        // The intro starts at full presence. begin is told not to reset it, so the layers inherit
        // it.
        presence = 1f
        @Suppress("DEPRECATION")
        mc.soundManager.play(sound)
        // If the engine rejected the sound, later ticks start the layers through begin instead.
        if (!active(mc, sound)) return
        intro = sound
        introBorn = clock
        // For example, a 2.5 s intro gives 2_500_000_000 ns.
        introDelay = (seconds.coerceAtMost(HANDOFF_SECONDS) * 1_000_000_000).toLong()
        // The gate holds the sound itself; the engine binds it to its channel when that opens.
        introGate = LobbySoundGate.hold(listOf(sound))
        // The layers start now, but join hands their gate introGate and introDelay, so they are
        // held until the handoff.
        begin(mc, afterIntro = true)
    }

    // Marks a departure so the fade-out runs at the slower departing rate.
    @Suppress("unused")
    fun depart() {
        // Ignored while nothing plays, so the flag cannot block a later start.
        if (playing()) departing = true
    }

    @Suppress("unused")
    fun arrive() {
        departing = false
    }

    @Suppress("unused")
    fun onFrame() {}

    @Suppress("unused")
    fun tick() {
        val mc = Minecraft.getInstance()
        AmbienceQuiet.tick()
        LobbySoundGate.expire()

        clock++

        val quiet = ownsMusic(mc)
        if (quiet && !silenced) {
            mc.musicManager.stopPlaying()
            UiSounds.releaseAmbience()
        }
        silenced = quiet

        // A departure with nothing playing and no lobby up is stale.
        if (departing && !playing() && !lobbyUp(mc)) departing = false

        // All of these must hold. While the startup overlay shows and startup has not run,
        // ambience waits for the intro.
        val wanted = lobbyUp(mc) &&
            audible(mc) &&
            !mutedUnfocused(mc) &&
            !AmbienceQuiet.quiet &&
            !departing &&
            !(StartupOverlay.active && !introClaimed)

        if (!playing()) {
            if (wanted && loops()) {
                // Waiting for the scene to be READY does not count down retry.
                if (LobbyScene.phase != LobbyScene.Phase.READY) return
                // After a failure sets retry to 100, the next 99 ticks return here, and the next
                // attempt comes 100 ticks after the failure.
                if (--retry > 0) return
                if (!begin(mc, afterIntro = false)) retry = RETRY_TICKS
            }
            return
        }

        leaving = !wanted || (!loops() && intro == null)

        // Once the settle window has passed, an inactive intro has finished and is forgotten.
        intro?.let { if (clock - introBorn > SETTLE_TICKS && !active(mc, it)) intro = null }

        // Dropping as failed bars the layer from desired for FAILED_TICKS, so a neighbour can be
        // chosen on this same tick.
        voices.filter { clock - it.born > SETTLE_TICKS && !active(mc, it.sound) }
            .forEach { drop(mc, it, failed = true) }

        val layers = desired()

        // During the intro handoff weights snap to their targets instead of easing.
        val handoff = handingOff()
        when {
            // Leaving during the handoff passes an empty list, which snaps every weight to 0.
            handoff -> requeue(mc, if (leaving) emptyList() else layers)
            // New layers join at weight 0 and ease in while unwanted ones ease out, giving a
            // crossfade.
            !leaving -> join(mc, layers, initial = null)
        }

        val targets = targets(layers)
        if (!handoff) {
            // For example, a weight of 0.5 with a target of 0 becomes 0.5 − 0.5 × 0.08 = 0.46.
            for (voice in voices) voice.weight += (targets[voice.layer.ordinal] - voice.weight) * EASE
        }

        if (!handoff) {
            // A voice falling from 1 gets below 0.0001 after about 111 ticks. Until then, a layer
            // that becomes wanted again reuses it.
            voices.filter { it.layer !in layers && it.weight < 0.0001f }
                .forEach { drop(mc, it, failed = false) }
        }

        // Fading out removes 0.1 per tick, or 0.05 when departing. Fading in is capped at 1 and
        // has no lower clamp, because halt handles zero.
        presence = if (leaving) {
            presence - TICK_SECONDS / (if (departing) DEPART_FADE_SECONDS else FADE_OUT_SECONDS)
        } else {
            (presence + TICK_SECONDS / FADE_IN_SECONDS).coerceAtMost(1f)
        }

        if (presence <= 0f || !playing()) {
            halt(mc)
            return
        }

        apply()
    }

    private fun begin(mc: Minecraft, afterIntro: Boolean): Boolean {
        // Each attempt checks the resources as they are now.
        present = Layer.entries.filterTo(HashSet()) { exists(mc, file(it.key)) }
        if (!afterIntro) presence = 0f
        leaving = false

        val layers = desired()
        // targets gives new voices full weight at once. The fade-in comes from presence, or after
        // the intro from the gate fade.
        join(mc, layers, targets(layers))
        unavailable = voices.isEmpty()
        if (unavailable) return false

        // Minecraft's music gives way once a layer is playing.
        mc.musicManager.stopPlaying()
        UiSounds.releaseAmbience()

        if (afterIntro) {
            val gate = layerGates.lastOrNull()
            // The last gate is the one join just created for these voices.
            val fade = fadeFrom { gate?.startedAt ?: 0L }
            voices.forEach { it.sound.fade = fade }
        }
        apply()
        return true
    }

    // Ramps from 0 to 1 over INITIAL_FADE_NANOS once the start time is known.
    private fun fadeFrom(start: () -> Long): () -> Float = {
        start().let { began ->
            if (began == 0L) 0f else ((System.nanoTime() - began).toFloat() / INITIAL_FADE_NANOS).coerceIn(0f, 1f)
        }
    }

    private fun requeue(mc: Minecraft, layers: List<Layer>) {
        // Weights snap instead of easing, so the layers match the handoff target exactly.
        voices.forEach { it.weight = if (it.layer in layers) 1f else 0f }

        val before = voices.size
        join(mc, layers, targets(layers))
        if (voices.size == before) return

        val gate = layerGates.lastOrNull()
        val fade = fadeFrom { gate?.startedAt ?: 0L }
        // drop(before) selects only the voices join has just appended.
        voices.drop(before).forEach { it.sound.fade = fade }
    }

    private fun join(mc: Minecraft, layers: List<Layer>, initial: FloatArray?) {
        val have = voices.mapTo(HashSet()) { it.layer }
        val added = mutableListOf<Voice>()

        for (layer in layers) {
            if (layer in have) continue
            val voice = Voice(layer, AmbienceSound(event(layer.key), true), clock)
            voice.weight = initial?.get(layer.ordinal) ?: 0f
            // The gain is set before play so the sound starts at its intended level.
            voice.sound.gain = presence * volume() * voice.weight

            @Suppress("DEPRECATION")
            mc.soundManager.play(voice.sound)
            // A start the engine did not accept records a failure, so usable rejects the layer for
            // FAILED_TICKS.
            if (!active(mc, voice.sound)) {
                voice.sound.ended = true
                failedAt[layer] = clock
                continue
            }
            added += voice
        }

        if (added.isEmpty()) return
        voices = voices + added

        // Without an intro, introGate is null and introDelay is 0.
        layerGates += LobbySoundGate.hold(added.map { it.sound }, introGate, introDelay)
    }

    // A layer that ended on its own is kept out of the desired set for a while: a specific
    // wanted layer falls through to a neighbour at once instead of waiting out the retry.
    private fun drop(mc: Minecraft, voice: Voice, failed: Boolean) {
        voice.sound.ended = true
        mc.soundManager.stop(voice.sound)
        voices = voices - voice
        if (failed) failedAt[voice.layer] = clock
    }

    private fun halt(mc: Minecraft) {
        // Gates are cancelled before the sounds stop, and all shared state is reset together.
        LobbySoundGate.cancel(introGate)
        layerGates.forEach(LobbySoundGate::cancel)
        layerGates.clear()
        introGate = null
        introDelay = 0L

        for (sound in voices.map { it.sound } + listOfNotNull(intro)) {
            sound.ended = true
            mc.soundManager.stop(sound)
        }
        voices = emptyList()
        intro = null
        presence = 0f
        leaving = false
    }

    private fun apply() {
        // For example, presence 0.5, volume 0.285 and weight 0.8 give a gain of 0.114. The intro
        // gets the level without a weight.
        val level = presence * volume()
        for (voice in voices) voice.sound.gain = level * voice.weight
        intro?.let { it.gain = level }
    }

    private fun usable(layer: Layer): Boolean =
        layer in present && failedAt[layer]?.let { clock - it > FAILED_TICKS } != false

    private fun desired(): List<Layer> {
        if (!loops()) return emptyList()

        // An unusable forced layer falls through to the scene and mood choice.
        fixed()?.let { forced -> usable(forced).let { if (it) return listOf(forced) } }

        val mood = LobbySky.mood

        place(mood)?.let { place -> if (usable(place)) return listOf(place) }

        // Example: golden 0.25, night 0.8 and aurora 0 give clear 0.75. DAY scores 0.15, NIGHT 0.6
        // and GOLDEN 0.25, so NIGHT wins.
        val clear = 1f - mood.golden
        val strength = mapOf(
            Layer.DAY to clear * (1f - mood.night),
            Layer.NIGHT to if (mood.aurora > 0f) 0f else clear * mood.night,
            Layer.AURORA to if (mood.aurora > 0f) clear * mood.night else 0f,
            Layer.GOLDEN to mood.golden,
        )

        // Returns one layer, or an empty list when no outdoor layer is usable.
        return OUTDOOR.filter { usable(it) }.maxByOrNull { strength.getValue(it) }.let(::listOfNotNull)
    }

    private fun targets(layers: List<Layer>): FloatArray = FloatArray(Layer.entries.size).apply {
        for (layer in layers) this[layer.ordinal] = 1f
    }

    private fun place(mood: LobbyMood): Layer? {
        val id = LobbyScene.currentId

        if (id != sceneKey) {
            sceneKey = id
            // A lookup that throws is treated as a scene with no place.
            scenePlace = id?.let { runCatching { LobbyScene.findScene(it) }.getOrNull() }?.let { entry ->
                val biome = entry.biome.substringAfter(':').lowercase()
                when {
                    entry.realm == LobbyRealm.NETHER -> Layer.NETHER
                    entry.realm == LobbyRealm.END -> Layer.END
                    biome in NETHER_BIOMES -> Layer.NETHER
                    biome in END_BIOMES -> Layer.END
                    entry.setting == LobbySceneScore.Profile.CAVE -> Layer.CAVE
                    entry.setting == LobbySceneScore.Profile.INDOOR -> Layer.BUILDING
                    else -> null
                }
            }
        }

        // Not cached, so a change in mood.interior takes effect on the next call.
        return scenePlace ?: Layer.BUILDING.takeIf { mood.interior }
    }

    /**
     * No world is loaded, the scene has not failed, and either the lobby screen is open or the
     * scene is showing.
     */
    private fun lobbyUp(mc: Minecraft): Boolean =
        mc.level == null && LobbyScene.phase != LobbyScene.Phase.FAILED && (
            ClientPlatform.currentScreen() is PolyPlusLobbyScreen ||
                LobbyScene.showing()
        )

    private fun volume(): Float {
        PolyPlusLobbyConfig.inheritMusicVolume()
        // A configured volume of 50 gives 0.1425, and any value of 100 or more gives 0.285.
        return AMBIENCE_GAIN * (PolyPlusLobbyConfig.lobbyMusicVolume / 100f).coerceIn(0f, 1f)
    }

    private fun mutedUnfocused(mc: Minecraft): Boolean =
        PolyPlusLobbyConfig.muteLobbyMusicUnfocused && !mc.isWindowActive

    private fun audible(mc: Minecraft): Boolean =
        !PolyPlusLobbyConfig.lobbyMusicMuted &&
            volume() > 0f &&
            mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f

    private fun active(mc: Minecraft, sound: AmbienceSound): Boolean = mc.soundManager.isActive(sound)

    private fun event(name: String): Identifier = Identifier.fromNamespaceAndPath(NAMESPACE, "lobby/$name")

    private fun file(name: String): Identifier = Identifier.fromNamespaceAndPath(NAMESPACE, "sounds/lobby/$name.ogg")

    /**
     * Any exception counts as a missing file.
     */
    private fun exists(mc: Minecraft, id: Identifier): Boolean =
        runCatching { mc.resourceManager.getResource(id).isPresent }.getOrDefault(false)

    private fun read(mc: Minecraft, id: Identifier): ByteArray? =
        runCatching { mc.resourceManager.getResource(id).orElse(null)?.open()?.use { it.readBytes() } }.getOrNull()

    // Looks up the OpenAL channel the sound engine assigned to a playing sound.
    private fun channelOf(mc: Minecraft, sound: SoundInstance): Channel? {
        val engine = (mc.soundManager as SoundManagerAccessor).`polyplus$engine`()
        val handle = (engine as SoundEngineAccessor).`polyplus$channels`()[sound] ?: return null
        return (handle as ChannelHandleAccessor).`polyplus$channel`()
    }

    // Vorbis carries no duration header: the identification packet names the rate, the last
    // Ogg page holds the granule position for whatever sample finished, and the two divide
    // out to the length of the file.
    private fun oggSeconds(bytes: ByteArray): Double? {
        // The sample rate sits at offset 12, after 4 version bytes and 1 channel byte. The 16-byte
        // check keeps it in range.
        val header = bytes.indexOf(VORBIS)
        if (header < 0 || header + 16 > bytes.size) return null
        val rate = bytes.littleEndian(header + 12, 4)

        var page = -1
        // Scanning starts 27 bytes from the end, the smallest Ogg page header, so the granule
        // bytes at +6 to +13 always lie inside the array.
        var i = bytes.size - 27
        while (i >= 0) {
            // Matches the capture pattern OggS followed by stream structure version 0.
            if (bytes[i] == 'O'.code.toByte() && bytes[i + 1] == 'g'.code.toByte() &&
                bytes[i + 2] == 'g'.code.toByte() && bytes[i + 3] == 'S'.code.toByte() && bytes[i + 4] == 0.toByte()
            ) {
                page = i
                break
            }
            i--
        }

        if (page < 0 || rate <= 0) return null
        val granule = bytes.littleEndian(page + 6, 8)
        // For example, a granule of 441000 at 44100 Hz gives 10.0 s. A non-positive granule,
        // including all-ones read as −1, gives null.
        return if (granule > 0) granule.toDouble() / rate else null
    }

    private fun ByteArray.indexOf(pattern: ByteArray): Int {
        // A pattern longer than the array gives an empty range, so the result is −1.
        for (i in 0..size - pattern.size) {
            var match = true
            for (j in pattern.indices) {
                if (this[i + j] != pattern[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }

    private fun ByteArray.littleEndian(offset: Int, count: Int): Long {
        var value = 0L
        // Reads from the highest byte down. The bytes 0x44, 0xAC, 0, 0 give 0xAC44, which is
        // 44100.
        for (i in count - 1 downTo 0) value = (value shl 8) or (this[offset + i].toLong() and 0xff)
        return value
    }
}
