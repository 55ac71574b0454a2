/*
 * Lists voice devices from OpenAL and Java Sound, opens capture or playback streams, boosts and
 * measures microphone frames, and builds Opus codecs with fixed settings. The picker and the open
 * functions use the same device names: deviceLabel strips the OpenAL prefix so duplicates can be
 * merged, and openCapture and openSpeaker check a name against OpenAlDevices and Java Sound mixers
 * to choose which backend to try first. Each open call tries its backends in order and returns the
 * first stream whose start() succeeds.
 */
package org.melmevik.polyplus.client.party

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusConfig

object PartyAudio {
    const val SAMPLE_RATE = 48_000
    /**
     * At 48,000 samples per second, 960 samples last 20 ms, which matches FRAME_MILLIS.
     */
    const val FRAME_SAMPLES = 960
    const val FRAME_MILLIS = 20L
    const val BITRATE = 24_000
    const val MAX_PACKET = 1_000

    /**
     * Both formats are 16-bit signed little-endian PCM at 48 kHz; MONO is used for capture lookups
     * and STEREO for output lookups.
     */
    val MONO = AudioFormat(SAMPLE_RATE.toFloat(), 16, 1, true, false)
    val STEREO = AudioFormat(SAMPLE_RATE.toFloat(), 16, 2, true, false)

    private const val OPENAL_DEVICE_PREFIX = "OpenAL Soft on "

    private val LOGGER = LogManager.getLogger()

    /**
     * OpenAL names come first, so distinctBy keeps them over Java Sound names with the same label:
     * "OpenAL Soft on Mic" and "Mic" both label as "Mic", and only the OpenAL entry stays.
     */
    fun inputDevices(): List<String> =
        (OpenAlDevices.inputs() + devices(TargetDataLine::class.java, MONO))
            .distinctBy(::deviceLabel)
            .filterNot(::isSystemDefault)

    fun outputDevices(): List<String> =
        (OpenAlDevices.outputs() + devices(SourceDataLine::class.java, STEREO))
            .distinctBy(::deviceLabel)
            .filterNot(::isSystemDefault)

    private const val JAVA_SOUND_DEFAULT = "Primary Sound"

    private fun isSystemDefault(device: String): Boolean =
        device.startsWith(JAVA_SOUND_DEFAULT)

    fun deviceLabel(device: String): String =
        device.removePrefix(OPENAL_DEVICE_PREFIX)

    fun openCapture(
        device: String,
        gain: () -> Float,
        onFrame: (ShortArray, Float) -> Unit,
    ): VoiceStream? {
        // Branch order matters: a name OpenAL knows goes to OpenAL first even if a Java Sound
        // mixer also matches. A blank name skips the first branch, and mixerFor returns null for
        // blank names, so it falls through to the config choice.
        val candidates: List<VoiceStream> = when {
            // Devices known to OpenAL try OpenAL first.
            device.isNotBlank() && device in OpenAlDevices.inputs() -> listOf(
                OpenAlCapture(device, gain, onFrame),
                MicCapture(device, gain, onFrame),
            )
            // A matching Java Sound mixer exists, so Java Sound goes first.
            mixerFor(device, TargetDataLine::class.java, MONO) != null -> listOf(
                MicCapture(device, gain, onFrame),
                OpenAlCapture(device, gain, onFrame),
            )
            // Otherwise the configured backend goes first.
            PolyPlusConfig.voiceJavaSound -> listOf(
                MicCapture(device, gain, onFrame),
                OpenAlCapture(device, gain, onFrame),
            )
            else -> listOf(
                OpenAlCapture(device, gain, onFrame),
                MicCapture(device, gain, onFrame),
            )
        }
        // Both candidates are always constructed, but start() is called in order and stops at the
        // first true; if neither starts, the result is null.
        return candidates.firstOrNull { it.start() }
    }

    fun openSpeaker(device: String, next: (ShortArray) -> Unit): VoiceStream? {
        val candidates: List<VoiceStream> = when {
            // Devices known to OpenAL try OpenAL first.
            device.isNotBlank() && device in OpenAlDevices.outputs() -> listOf(
                OpenAlSpeaker(device, next),
                SpeakerOutput(device, next),
            )
            // A matching Java Sound mixer exists, so Java Sound goes first.
            mixerFor(device, SourceDataLine::class.java, STEREO) != null -> listOf(
                SpeakerOutput(device, next),
                OpenAlSpeaker(device, next),
            )
            // Otherwise the configured backend goes first.
            PolyPlusConfig.voiceJavaSound -> listOf(
                SpeakerOutput(device, next),
                OpenAlSpeaker(device, next),
            )
            else -> listOf(
                OpenAlSpeaker(device, next),
                SpeakerOutput(device, next),
            )
        }
        // Works the same way as capture: the first speaker that starts is returned, or null if
        // none does.
        return candidates.firstOrNull { it.start() }
    }

    // Applies gain, clamps, and hands the frame over. A failing callback is caught and logged.
    fun deliver(raw: ShortArray, frame: ShortArray, gain: Float, onFrame: (ShortArray, Float) -> Unit) {
        for (i in raw.indices) {
            // The product is converted to Int and clamped before narrowing, so 20000 × 2.0 = 40000
            // becomes 32767 instead of wrapping to a negative value. frame must be at least as
            // long as raw.
            val boosted = (raw[i] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            frame[i] = boosted
        }
        // The level passed to onFrame is measured after gain is applied.
        runCatching { onFrame(frame, rms(frame)) }.onFailure {
            LOGGER.warn("Microphone frame handler failed", it)
        }
    }

    private fun devices(type: Class<out Line>, format: AudioFormat): List<String> =
        runCatching {
            val line = DataLine.Info(type, format)
            // Several mixers can share a name, so names are deduplicated; any failure yields an
            // empty list.
            AudioSystem.getMixerInfo().asSequence()
                .filter { AudioSystem.getMixer(it).isLineSupported(line) }
                .map { it.name }
                .distinct()
                .toList()
        }.onFailure {
            LOGGER.warn("Could not list audio devices", it)
        }.getOrDefault(emptyList())

    // Maps a picker name back to a mixer that supports the requested line.
    fun mixerFor(name: String, type: Class<out Line>, format: AudioFormat): Mixer.Info? {
        if (name.isBlank()) return null
        val line = DataLine.Info(type, format)
        return AudioSystem.getMixerInfo().firstOrNull {
            // The first mixer whose name matches and that supports the line wins.
            it.name == name && AudioSystem.getMixer(it).isLineSupported(line)
        }
    }

    // Full scale = 1.
    fun rms(frame: ShortArray): Float {
        var sum = 0.0
        for (sample in frame) sum += sample.toDouble() * sample
        // A constant signal of 16384 gives about 0.5. An empty frame divides zero by zero and
        // gives NaN.
        return (sqrt(sum / frame.size) / Short.MAX_VALUE).toFloat()
    }

    /**
     * Encodes one channel at 48 kHz and 24 kbps, tuned for speech, at medium complexity 5.
     */
    fun encoder(): OpusEncoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        setBitrate(BITRATE)
        setComplexity(5)
        setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
    }

    /**
     * The decoder uses the encoder's rate and channel count, so decoded audio matches the mono
     * capture format.
     */
    fun decoder(): OpusDecoder = OpusDecoder(SAMPLE_RATE, 1)
}
