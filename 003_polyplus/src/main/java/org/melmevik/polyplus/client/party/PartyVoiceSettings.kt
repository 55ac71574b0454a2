/*
 * Holds the voice chat settings by reading and writing fields of PolyPlusConfig, and passes input
 * gain or device changes on to RtcVoice and PartyVoice. Volumes are stored in percent and turned
 * into multipliers when read. Per-player volumes and mutes are keyed by lowercased name and held
 * in Compose state so readers see updates. They are written back to the config as comma-separated
 * strings. Most setters save the config at once, but the volume sliders only change memory until
 * saveVolumes is called.
 */
package org.melmevik.polyplus.client.party

import androidx.compose.runtime.mutableStateOf
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.eos.EosNativeSupport
import kotlin.math.pow

object PartyVoiceSettings {

    private const val DEFAULT_VOLUME = 1.0f
    // 200% boost ceiling
    private const val MAX_VOLUME = 2f

    /** Input gain as a multiplier: the configured percent divided by 100. */
    fun inputGain(): Float = PolyPlusConfig.voiceInputVolume / 100f

    /** Output gain as a multiplier: the configured percent divided by 100. */
    fun outputGain(): Float = PolyPlusConfig.voiceOutputVolume / 100f

    // Volumes in percent.
    fun inputVolume(): Float = PolyPlusConfig.voiceInputVolume

    fun outputVolume(): Float = PolyPlusConfig.voiceOutputVolume

    fun setInputVolume(percent: Float) {
        PolyPlusConfig.voiceInputVolume = percent
        // Apply the new gain to the voice engine right away.
        RtcVoice.setInputGain(inputGain())
    }

    /**
     * Unlike setInputVolume, this only updates the config and pushes nothing to the voice engine.
     */
    fun setOutputVolume(percent: Float) {
        PolyPlusConfig.voiceOutputVolume = percent
    }

    fun saveVolumes() {
        PolyPlusConfig.save()
    }

    fun inputMode(): VoiceInputMode = PolyPlusConfig.voiceInputMode

    fun setInputMode(mode: VoiceInputMode) {
        PolyPlusConfig.voiceInputMode = mode
        PolyPlusConfig.save()
    }

    /**
     * Out-of-range stored values are clamped, so 200 yields 128 and 4 yields 16.
     */
    fun proximityRange(): Float = PolyPlusConfig.voiceProximityRange.coerceIn(16f, 128f)

    fun pushToTalk(): Boolean = PolyPlusConfig.voiceInputMode == VoiceInputMode.PUSH_TO_TALK

    /** Maps the 0..100 slider to a linear amplitude between -70 dB and -10 dB. */
    fun activityThreshold(): Float {
        val slider = PolyPlusConfig.voiceActivityThreshold.coerceIn(0f, 100f)
        // Each slider step adds 0.6 dB, so 50 gives -40 dB, an amplitude of 0.01, while 0 gives
        // -70 dB and 100 gives -10 dB.
        val db = -70f + slider * 0.60f
        return 10.0.pow(db / 20.0).toFloat()
    }

    /** Voice is usable: enabled in config and the native engine loaded on this OS. */
    fun voiceAvailable(): Boolean =
        PolyPlusConfig.voiceEnabled && EosNativeSupport.unsupportedReason == null

    /**
     * Players with no stored entry play at the default multiplier of 1.
     */
    fun volumeOf(player: String): Float =
        memberVolumes[player.lowercase()] ?: DEFAULT_VOLUME

    fun isMuted(player: String): Boolean = player.lowercase() in memberMutes

    /**
     * Loaded once from the config string when the object initializes, and changed afterwards only
     * through setVolume.
     */
    private val memberVolumesState = mutableStateOf(parseVolumes(PolyPlusConfig.voiceMemberVolumes))
    var memberVolumes: Map<String, Float>
        get() = memberVolumesState.value
        private set(value) { memberVolumesState.value = value }

    private val memberMutesState = mutableStateOf(parseMutes(PolyPlusConfig.voiceMemberMutes))
    var memberMutes: Set<String>
        get() = memberMutesState.value
        private set(value) { memberMutesState.value = value }

    fun setVolume(player: String, volume: Float) {
        val key = player.lowercase()
        val clamped = volume.coerceIn(0f, MAX_VOLUME)
        // A volume equal to the default is removed rather than stored, so the config lists only
        // changed players, and an input of 2.5 is stored as 2.0.
        memberVolumes = if (clamped == DEFAULT_VOLUME) memberVolumes - key else memberVolumes + (key to clamped)
        // Persist to the config file
        PolyPlusConfig.voiceMemberVolumes = memberVolumes.entries.joinToString(",") { "${it.key}=${it.value}" }
        PolyPlusConfig.save()
    }

    fun toggleMute(player: String) {
        val key = player.lowercase()
        memberMutes = if (key in memberMutes) memberMutes - key else memberMutes + key
        PolyPlusConfig.voiceMemberMutes = memberMutes.joinToString(",")
        PolyPlusConfig.save()
    }

    fun inputDevice(): String = PolyPlusConfig.voiceInputDevice

    fun outputDevice(): String = PolyPlusConfig.voiceOutputDevice

    fun setInputDevice(name: String) {
        PolyPlusConfig.voiceInputDevice = name
        PolyPlusConfig.save()
        PartyVoice.onSettingsChanged(true)
    }

    fun setOutputDevice(name: String) {
        PolyPlusConfig.voiceOutputDevice = name
        PolyPlusConfig.save()
        PartyVoice.onSettingsChanged(true)
    }

    // Parses the comma-separated "name=volume" entries stored in the config.
    private fun parseVolumes(raw: String): Map<String, Float> =
        raw.split(',').mapNotNull { e ->
            val key = e.substringBefore('=', "").trim().lowercase()
            // An entry without '=' gives empty strings from both lookups and is dropped, as is an
            // unparsable number, while "Bob=3" becomes bob at 2.0.
            val value = e.substringAfter('=', "").toFloatOrNull()
            if (key.isNotEmpty() && value != null) key to value.coerceIn(0f, MAX_VOLUME) else null
        }.toMap()

    private fun parseMutes(raw: String): Set<String> =
        raw.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
}
