/*
 * Keeps voice-chat preferences in PolyPlusConfig and exposes them through getters and setters,
 * with per-player voice and custom-sound volume and mute held as Compose state. Per-player maps
 * and sets are parsed from comma-separated config strings when the object initialises, replaced as
 * whole values on change, and written straight back in the same text form. Some setters save the
 * config at once and some also notify PartyVoice. Others only change the live config value, so
 * saveVolumes or another saving setter has to run before those values are persisted. The activity
 * threshold and the meter position share one dB scale built from MIN_DB and DB_PER_STEP.
 */
package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.eos.EosNativeSupport
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * Persisted, observable voice/mic settings: which devices to use, per-player volume and mute, the
 * activity-gate sensitivity (with an input-level mapping), the noise-suppression and
 * push-to-talk toggles. Backed by [PolyPlusConfig] so everything survives restarts, and observable
 * as Compose state.
 */
object PartyVoiceSettings {

    /**
     * Sensitivity steps 0..100 times 0.6 dB span 60 dB, so the usable band runs from -70 dB up to
     * -10 dB.
     */
    private const val MIN_DB = -70f
    private const val DB_PER_STEP = 0.6f

    /** Per-member volume scale; 1.0 is the default for anyone unlisted, 2.0 the maximum. */
    private const val DEFAULT_VOLUME = 1.0f
    /**
     * Upper clamp for every per-player volume, whether it is read from config or set at runtime.
     */
    private const val MAX_VOLUME = 2.0f

    /**
     * Loaded from config only once, when the object is first used; assigning a new map rather than
     * mutating it is what lets Compose readers recompose.
     */
    var memberVolumes by mutableStateOf(parseVolumes(PolyPlusConfig.voiceMemberVolumes)); private set
    var memberMutes by mutableStateOf(parseMutes(PolyPlusConfig.voiceMemberMutes)); private set

    // Custom sounds played from a member: their own volume scale and mute, separate from voice.
    var soundVolumes by mutableStateOf(parseVolumes(PolyPlusConfig.voiceSoundMemberVolumes)); private set
    /**
     * Keys in these collections are lowercased, so lookups must lowercase the player string as
     * well, as every accessor here does.
     */
    var soundMutes by mutableStateOf(parseMutes(PolyPlusConfig.voiceSoundMemberMutes)); private set

    fun inputDevice(): String = PolyPlusConfig.voiceInputDevice
    fun outputDevice(): String = PolyPlusConfig.voiceOutputDevice

    /** Master mic gain from the configured percentage (0 = mute). Reads the live config. */
    fun inputGain(): Float = PolyPlusConfig.voiceInputVolume / 100f

    /** Master output gain from the configured percentage. Reads the live config. */
    fun outputGain(): Float = PolyPlusConfig.voiceOutputVolume / 100f

    // The raw levels, as the user's set percentage.
    fun inputVolume(): Float = PolyPlusConfig.voiceInputVolume
    fun outputVolume(): Float = PolyPlusConfig.voiceOutputVolume
    /**
     * These only change the live config value; saveVolumes must be called to persist them.
     */
    fun setInputVolume(percent: Float) { PolyPlusConfig.voiceInputVolume = percent }
    fun setOutputVolume(percent: Float) { PolyPlusConfig.voiceOutputVolume = percent }

    /** Saves the master volumes; their setters don't save the config themselves. */
    fun saveVolumes() { PolyPlusConfig.save() }

    // Input mode: push-to-talk or push-to-mute decide when the mic is open.
    fun inputMode(): VoiceInputMode = PolyPlusConfig.voiceInputMode
    /**
     * Unlike the volume setters, this saves immediately.
     */
    fun setInputMode(mode: VoiceInputMode) { PolyPlusConfig.voiceInputMode = mode; PolyPlusConfig.save() }

    /** The voice-chat audibility range in blocks, clamped to 16–128. */
    fun proximityRange(): Float = PolyPlusConfig.voiceProximityRange.coerceIn(16f, 128f)
    /**
     * At most one of these is true, and both are false for any other input mode.
     */
    fun pushToTalk(): Boolean = PolyPlusConfig.voiceInputMode == VoiceInputMode.PUSH_TO_TALK
    fun pushToMute(): Boolean = PolyPlusConfig.voiceInputMode == VoiceInputMode.PUSH_TO_MUTE

    // Auto-sensitivity only applies if the noise suppressor is available; otherwise it reads as off.
    fun autoSensitivity(): Boolean = PolyPlusConfig.voiceAutoSensitivity && NoiseSuppressor.available
    /**
     * The raw flag is stored even when the suppressor is unavailable; only the getter masks it.
     */
    fun setAutoSensitivity(enabled: Boolean) { PolyPlusConfig.voiceAutoSensitivity = enabled; PolyPlusConfig.save() }

    // Noise-suppression strength; clamped since the config store doesn't enforce ranges.
    fun noiseStrength(): Float = PolyPlusConfig.voiceNoiseStrength.coerceIn(0f, 100f)
    /**
     * Clamped on write as well as on read, so an out-of-range value is never stored through this
     * setter.
     */
    fun setNoiseStrength(percent: Float) { PolyPlusConfig.voiceNoiseStrength = percent.coerceIn(0f, 100f) }

    // Echo cancellation, and the join/leave-announce toggle.
    fun echoCancellation(): Boolean = PolyPlusConfig.voiceEchoCancellation
    /**
     * Notifies PartyVoice without the reconnect flag, unlike the device setters.
     */
    fun setEchoCancellation(enabled: Boolean) { PolyPlusConfig.voiceEchoCancellation = enabled; PolyPlusConfig.save(); PartyVoice.onSettingsChanged() }
    fun announceJoins(): Boolean = PolyPlusConfig.voiceAnnounceJoins
    fun setAnnounceJoins(enabled: Boolean) { PolyPlusConfig.voiceAnnounceJoins = enabled; PolyPlusConfig.save() }

    // Soundboard loudness for sounds from others.
    fun soundboardOthers(): Float = PolyPlusConfig.voiceSoundboardOthers
    /**
     * Neither clamped nor saved here.
     */
    fun setSoundboardOthers(percent: Float) { PolyPlusConfig.voiceSoundboardOthers = percent }

    /**
     * An unlisted player falls back to 1f, the same as DEFAULT_VOLUME.
     */
    fun soundVolumeOf(player: String): Float = soundVolumes[player.lowercase()] ?: 1f
    fun isSoundMuted(player: String): Boolean = soundMutes.contains(player.lowercase())

    /** Sets [player]'s custom-sound volume scale, keeping the default 1.0 out of the persisted map. */
    fun setSoundVolume(player: String, volume: Float) {
        val uuid = player.lowercase()
        val clamped = volume.coerceIn(0f, MAX_VOLUME)
        // Only an exact 1.0 after clamping removes the entry, so 1.01 stays in the map.
        soundVolumes = if (clamped == DEFAULT_VOLUME) soundVolumes - uuid else soundVolumes + (uuid to clamped)
        // Written as key=value pairs joined by commas, for example "steve=0.5,alex=2.0", which is
        // the form parseVolumes reads back.
        PolyPlusConfig.voiceSoundMemberVolumes = soundVolumes.entries.joinToString(",") { "${it.key}=${it.value}" }
        PolyPlusConfig.save()
    }

    /** Flips [player]'s custom-sound mute, persisting it. */
    fun toggleSoundMute(player: String) {
        val uuid = player.lowercase()
        // Calling this twice returns the set to its original contents.
        soundMutes = if (uuid in soundMutes) soundMutes - uuid else soundMutes + uuid
        PolyPlusConfig.voiceSoundMemberMutes = soundMutes.joinToString(",")
        PolyPlusConfig.save()
    }

    // Maps the 0..100 sensitivity setting onto the -70..-10 dB band and returns it as a linear level.
    fun activityThreshold(): Float {
        // Example: sensitivity 50 gives -70 + 50 × 0.6 = -40 dB, and 10^(-40/20) = 0.01 linear; 0
        // gives about 0.000316 and 100 about 0.316. levelPosition applies the inverse mapping, so
        // a level of 0.01 sits at 0.5 on the meter.
        val db = MIN_DB + PolyPlusConfig.voiceActivityThreshold.coerceIn(0f, 100f) * DB_PER_STEP
        return 10.0.pow(db / 20.0).toFloat()
    }
    fun sensitivity(): Float = PolyPlusConfig.voiceActivityThreshold
    /**
     * Clamped on write but not saved here.
     */
    fun setSensitivity(value: Float) { PolyPlusConfig.voiceActivityThreshold = value.coerceIn(0f, 100f) }

    /** Maps a linear input [level] (0..1) to a 0..1 position on the dB meter bar. */
    fun levelPosition(level: Float): Float =
        if (level <= 0f) 0f else ((20f * log10(level) - MIN_DB) / (DB_PER_STEP * 100f)).coerceIn(0f, 1f)

    // Noise suppression only reads as on while the noise suppressor is available.
    fun noiseSuppression(): Boolean = PolyPlusConfig.voiceNoiseSuppression && NoiseSuppressor.available
    /**
     * As with auto-sensitivity, the raw flag is saved even if the suppressor is unavailable.
     */
    fun setNoiseSuppression(enabled: Boolean) { PolyPlusConfig.voiceNoiseSuppression = enabled; PolyPlusConfig.save() }

    // How loud the custom-sound soundboard is sent into the party and how loud your own local sound
    // check is, each separately.
    fun soundboardVolume(): Float = PolyPlusConfig.voiceSoundboardVolume
    /**
     * Neither soundboard setter saves the config or clamps its value.
     */
    fun setSoundboardVolume(percent: Float) { PolyPlusConfig.voiceSoundboardVolume = percent }
    fun soundboardMonitor(): Float = PolyPlusConfig.voiceSoundboardMonitor
    fun setSoundboardMonitor(percent: Float) { PolyPlusConfig.voiceSoundboardMonitor = percent }

    /**
     * Whether voice is available at all: the user's voice toggle is on and the native client
     * supports this platform.
     */
    fun voiceAvailable(): Boolean {
        // The user toggle is checked first, so EosNativeSupport is not consulted when voice is
        // disabled.
        if (!PolyPlusConfig.voiceEnabled) return false
        val reason = EosNativeSupport.unsupportedReason
        return reason == null
    }

    /** [player]'s output volume from 0 (silent) to 2 (double gain); 1.0 by default. */
    fun volumeOf(player: String): Float = memberVolumes[player.lowercase()] ?: DEFAULT_VOLUME

    /**
     * Membership is tested on the lowercased player string.
     */
    fun isMuted(player: String): Boolean = memberMutes.contains(player.lowercase())

    /** Sets [player]'s volume scale, keeping the default 1.0 out of the persisted map. */
    fun setVolume(player: String, volume: Float) {
        val uuid = player.lowercase()
        val clamped = volume.coerceIn(0f, MAX_VOLUME)
        // The same clamp-and-drop-default rule as setSoundVolume, applied to the voice volume map.
        memberVolumes = if (clamped == DEFAULT_VOLUME) memberVolumes - uuid else memberVolumes + (uuid to clamped)
        PolyPlusConfig.voiceMemberVolumes = memberVolumes.entries.joinToString(",") { "${it.key}=${it.value}" }
        PolyPlusConfig.save()
    }

    /** Flips [player]'s mute, persisting it. */
    fun toggleMute(player: String) {
        val uuid = player.lowercase()
        memberMutes = if (uuid in memberMutes) memberMutes - uuid else memberMutes + uuid
        PolyPlusConfig.voiceMemberMutes = memberMutes.joinToString(",")
        PolyPlusConfig.save()
    }

    /** Persists a microphone device and reconnects voice if it's active. */
    fun setInputDevice(name: String) {
        PolyPlusConfig.voiceInputDevice = name
        PolyPlusConfig.save()
        // The device is saved before PartyVoice is told, so the new value is already stored when
        // the reconnect is requested.
        PartyVoice.onSettingsChanged(restartAudio = true)
    }

    /** Persists an output device and reconnects voice if it's active. */
    fun setOutputDevice(name: String) {
        PolyPlusConfig.voiceOutputDevice = name
        PolyPlusConfig.save()
        PartyVoice.onSettingsChanged(restartAudio = true)
    }

    /**
     * An empty string splits into one empty entry, which is dropped, so the result is an empty
     * map. Entries without '=' give an empty key and are skipped, unparseable numbers are skipped,
     * and values are clamped to 0..MAX_VOLUME. If a key repeats, toMap keeps the last one.
     */
    private fun parseVolumes(raw: String): Map<String, Float> = raw.split(',').mapNotNull { entry ->
        val uuid = entry.substringBefore('=', "").trim().lowercase()
        val volume = entry.substringAfter('=', "").toFloatOrNull()
        if (uuid.isEmpty() || volume == null) null else uuid to volume.coerceIn(0f, MAX_VOLUME)
    }.toMap()

    /**
     * Blank segments, such as those from an empty string or ",,", are dropped, and duplicates
     * collapse in the set.
     */
    private fun parseMutes(raw: String): Set<String> = raw.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
}
