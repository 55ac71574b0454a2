/*
 * Picks audio devices and opens voice capture and playback, trying an OpenAL backend and a Java
 * Sound backend in an order chosen from the device name. It also holds the shared PCM formats and
 * Opus settings. Device lists merge both backends, drop duplicates by label and hide the Java
 * Sound primary entry. Captured frames go through deliver, which applies gain and measures level
 * before handing them on.
 */
package org.melmevik.polyplus.client.party

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusConfig
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt

object PartyAudio {

    const val SAMPLE_RATE = 48_000
    const val FRAME_SAMPLES = 960
    /**
     * 960 samples at 48000 Hz gives 20 ms per frame.
     */
    const val FRAME_MILLIS = (FRAME_SAMPLES * 1000L) / SAMPLE_RATE
    const val BITRATE = 24_000
    const val MAX_PACKET = 1000

    /**
     * 16-bit signed little-endian PCM at 48 kHz; capture devices are checked against the mono
     * format and output devices against stereo.
     */
    val MONO: AudioFormat = AudioFormat(SAMPLE_RATE.toFloat(), 16, 1, true, false)
    val STEREO: AudioFormat = AudioFormat(SAMPLE_RATE.toFloat(), 16, 2, true, false)

    private const val OPENAL_DEVICE_PREFIX = "OpenAL Soft on "

    private const val JAVA_SOUND_DEFAULT = "Primary Sound"

    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * OpenAL names come first, so when "OpenAL Soft on X" and Java Sound's "X" share a label,
     * distinctBy keeps the OpenAL entry.
     */
    fun inputDevices(): List<String> = (OpenAlDevices.inputs() + devices(TargetDataLine::class.java, MONO))
        .distinctBy(::deviceLabel)
        .filterNot(::isSystemDefault)

    fun outputDevices(): List<String> = (OpenAlDevices.outputs() + devices(SourceDataLine::class.java, STEREO))
        .distinctBy(::deviceLabel)
        .filterNot(::isSystemDefault)

    private fun isSystemDefault(device: String) = device.startsWith(JAVA_SOUND_DEFAULT)

    fun deviceLabel(device: String) = device.removePrefix(OPENAL_DEVICE_PREFIX)

    fun openCapture(
        device: String,
        gain: () -> Float,
        onFrame: (ShortArray, Float) -> Unit,
    ): VoiceStream? {
        val openAl = OpenAlCapture(device, gain, onFrame)
        val javaSound = MicCapture(device, gain, onFrame)
        // Prefer the backend that knows the chosen device, the other one is the fallback
        val order = when {
            device.isNotBlank() && device in OpenAlDevices.inputs() -> listOf(openAl, javaSound)
            mixerFor(device, TargetDataLine::class.java, MONO) != null -> listOf(javaSound, openAl)
            PolyPlusConfig.voiceJavaSound -> listOf(javaSound, openAl)
            else -> listOf(openAl, javaSound)
        }
        // start() runs lazily, so the second backend is only tried if the first fails, and null
        // means neither started.
        return order.firstOrNull { it.start() }
    }

    fun openSpeaker(device: String, next: (ShortArray) -> Unit): VoiceStream? {
        val openAl = OpenAlSpeaker(device, next)
        val javaSound = SpeakerOutput(device, next)
        val order = when {
            device.isNotBlank() && device in OpenAlDevices.outputs() -> listOf(openAl, javaSound)
            mixerFor(device, SourceDataLine::class.java, STEREO) != null -> listOf(javaSound, openAl)
            PolyPlusConfig.voiceJavaSound -> listOf(javaSound, openAl)
            else -> listOf(openAl, javaSound)
        }
        return order.firstOrNull { it.start() }
    }

    /**
     * Builds a new scaled frame and leaves raw unchanged; e.g. sample 20000 at gain 2.0 gives
     * 40000, which is clamped to 32767. A throwing handler is logged and not rethrown.
     */
    fun deliver(raw: ShortArray, gain: Float, onFrame: (ShortArray, Float) -> Unit) {
        val frame = ShortArray(raw.size)
        for (i in raw.indices) {
            frame[i] = (raw[i] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        runCatching { onFrame(frame, rms(frame)) }
            .onFailure { LOGGER.warn("Microphone frame handler failed", it) }
    }

    private fun devices(type: Class<out Line>, format: AudioFormat): List<String> {
        // A Java Sound failure is logged and gives an empty list, so the device lists then hold
        // only OpenAL names.
        return runCatching {
            val info = DataLine.Info(type, format)
            AudioSystem.getMixerInfo()
                .filter { AudioSystem.getMixer(it).isLineSupported(info) }
                .map { it.name }
                .distinct()
        }.onFailure { LOGGER.warn("Could not list audio devices", it) }.getOrElse { emptyList() }
    }

    /**
     * Needs an exact name match and support for the requested line type and format; a blank name
     * returns null without querying Java Sound.
     */
    fun mixerFor(name: String, type: Class<out Line>, format: AudioFormat): Mixer.Info? {
        if (name.isBlank()) return null
        val info = DataLine.Info(type, format)
        return AudioSystem.getMixerInfo().firstOrNull { mixer ->
            mixer.name == name && AudioSystem.getMixer(mixer).isLineSupported(info)
        }
    }

    /**
     * Root mean square divided by 32767, so full-scale samples give about 1.0 and silence gives 0;
     * an empty frame divides 0.0 by 0 and gives NaN.
     */
    fun rms(frame: ShortArray): Float {
        var sum = 0.0
        for (sample in frame) sum += sample.toDouble() * sample
        return (sqrt(sum / frame.size) / Short.MAX_VALUE).toFloat()
    }

    /**
     * Each call returns a fresh mono 48 kHz encoder at 24 kbps tuned for speech; decoder() matches
     * its rate and channel count.
     */
    fun encoder(): OpusEncoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        setBitrate(BITRATE)
        setComplexity(5)
        setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
    }

    fun decoder(): OpusDecoder = OpusDecoder(SAMPLE_RATE, 1)
}
