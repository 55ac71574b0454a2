/*
 * Keeps reference-counted Ogg bytes per key in files and decodes each key on demand into one
 * buffer future in buffers, which every caller for that key shares. register and release change
 * the counts inside each map entry's compute. A change of bytes, or the last release, moves any
 * decoded future to the retired queue. buffer decodes while holding that same entry. Retired
 * futures are discarded after RETIRE_MS, checked at every client tick end and at each buffer call,
 * and clearBuffers discards everything at once.
 */
package org.melmevik.polyplus.client.cosmetics.render

import it.unimi.dsi.fastutil.floats.FloatConsumer
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioFormat
import net.minecraft.class_2960
import net.minecraft.class_4228
import net.minecraft.class_4231
import org.lwjgl.BufferUtils
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

/**
 * The client's library of cosmetic sounds.
 *
 * [register] takes (and [release] returns) one reference to a key's bytes; dropping the last
 * reference drops the bytes and retires the decoded buffer at once.
 *
 * [buffer] turns a polyplus location naming a library key into a decoded sound buffer future,
 * shared by every sound instance that names the key.
 */
internal object CosmeticSoundLibrary {
    private const val DIRECTORY = "cosmetic"
    /**
     * A key k is recognised in the path sounds/cosmetic/k.ogg under the polyplus namespace, while
     * register hands out the location cosmetic/k.
     */
    private const val FILE_PREFIX = "sounds/$DIRECTORY/"
    private const val FILE_SUFFIX = ".ogg"

    private val LOGGER: org.apache.logging.log4j.Logger = org.apache.logging.log4j.LogManager.getLogger()

    /**
     * Takes a reference on [key]'s bytes and returns the location that names the sound.
     * Registering the same bytes again only adds a reference; different bytes replace the
     * stored ones and drop the decoded buffer.
     */
    internal fun register(key: String, bytes: ByteArray): class_2960 {
        // The whole update runs inside compute, so register, release and buffer calls on the same
        // key are serialised by the map; refs is a plain var because only these compute blocks
        // change it.
        files.compute(key) { _, held ->
            val file = held ?: SoundFile(bytes)
            // The identity check skips the full comparison when the same array is passed again; a
            // fresh entry always matches because it was built from these bytes.
            if (file.bytes !== bytes && !Arrays.equals(file.bytes, bytes)) {
                file.bytes = bytes
                // Re-measured before the old buffer is retired, so the next buffer call decodes
                // the new bytes with their own sample count.
                file.samples = CosmeticSoundLimits.samples(bytes)
                dropBuffer(key)
            }
            file.refs++
            file
        }?.let { file ->
            if (!file.playable && file.refs == 1) {
                // Warned only when refs has just become 1, so repeated registrations of an
                // unplayable key log once for the life of the entry.
                LOGGER.warn(
                    "Cosmetic sound {} is longer than {} s or not a supported Ogg Vorbis stream; it won't play",
                    key, CosmeticSoundLimits.MAX_SECONDS,
                )
            }
        }
        // The location always has this form, even for unplayable bytes; playable and buffer report
        // that state instead.
        return class_2960.method_60655("polyplus", "$DIRECTORY/$key")
    }

    /** Whether [key] is held and within the sound limits. */
    internal fun playable(key: String): Boolean = files[key]?.playable ?: false

    /**
     * Releases one reference taken by [register]. The last one out drops the bytes and
     * retires the decoded buffer in the same step.
     */
    internal fun release(key: String) {
        // Keys not held are ignored. Returning null removes the entry, so the bytes go together
        // with the buffer being retired; a later register starts a new entry at refs 1.
        files.computeIfPresent(key) { _, held ->
            held.refs--
            if (held.refs > 0) held else {
                dropBuffer(key)
                null
            }
        }
    }

    /** Whether [path] names a sound of this library. */
    @JvmStatic
    fun owns(path: class_2960): Boolean = fileKey(path) != null

    /** Whether [format] is one that [downmix] converts to mono. */
    @JvmStatic
    fun downmixes(format: AudioFormat): Boolean = StereoDownmix.applies(format)

    /** Mono PCM16 from an interleaved source. */
    @JvmStatic
    fun downmix(data: ByteBuffer, format: AudioFormat): ByteBuffer = StereoDownmix.pcm16(data, format.isBigEndian)

    /** The format matching [downmix]'s output, so the buffer announces itself as mono. */
    @JvmStatic
    fun monoFormat(format: AudioFormat): AudioFormat = StereoDownmix.format(format)
    /**
     * bytes and samples are written inside register's compute but read by playable outside any
     * compute, which Volatile keeps current.
     */
    private class SoundFile(@Volatile var bytes: ByteArray) {
        var refs = 0

        // -1 marks invalid or overlong bytes, as CosmeticSoundLimits.samples reports them.
        @Volatile
        var samples: Long = CosmeticSoundLimits.samples(bytes)

        /** Valid and no longer than [CosmeticSoundLimits.MAX_SECONDS]. */
        val playable: Boolean get() = samples >= 0
    }

    /**
     * Key to registered bytes; an entry exists exactly while its refs is above zero.
     */
    private val files = ConcurrentHashMap<String, SoundFile>()

    /**
     * Example: polyplus:sounds/cosmetic/hat.ogg gives hat; any other namespace, or a path without
     * the prefix or suffix, gives null.
     */
    private fun fileKey(path: class_2960): String? {
        if (path.method_12836() != "polyplus") return null
        val path = path.method_12832()
        if (!path.startsWith(FILE_PREFIX) || !path.endsWith(FILE_SUFFIX)) return null
        return path.substring(FILE_PREFIX.length, path.length - FILE_SUFFIX.length)
    }

    /**
     * The sound buffer for a library location, or null when [path] is not a library location
     * or its key isn't registered. A key over the sound limits gets a failed future.
     *
     * The key is resolved to its bytes inside the map entry's compute, so the name and the
     * bytes come from the same entry; the decode itself runs asynchronously and is shared
     * through [buffers].
     */
    @JvmStatic
    fun buffer(path: class_2960): CompletableFuture<class_4231>? {
        // Expiry also runs on each lookup, not only on ticks.
        discardExpired()
        val key = fileKey(path) ?: return null
        var future: CompletableFuture<class_4231>? = null
        // For a key that was never registered or has been released, the lambda doesn't run and
        // future stays null.
        files.computeIfPresent(key) { _, file ->
            future = if (!file.playable) {
                // A new failed future each call; nothing is stored in buffers for an unplayable
                // key.
                CompletableFuture.failedFuture(java.io.IOException("Cosmetic sound $key exceeds the sound limits"))
            } else {
                val bytes = file.bytes  // captured, so a buffer decodes the copy its name came from
                val samples = file.samples
                // The first caller starts the decode on the common pool; later callers get the
                // same future until dropBuffer or clearBuffers removes it.
                buffers.computeIfAbsent(key) {
                    CompletableFuture.supplyAsync { decode(bytes, samples) }
                }
            }
            file
        }
        return future
    }
    /**
     * A dropped buffer future with the time in milliseconds at which it was dropped.
     */
    private class Retired(val buffer: CompletableFuture<class_4231>, val at: Long)

    /**
     * Key to its shared decode future; entries are only added under the matching files entry's
     * compute.
     */
    private val buffers = ConcurrentHashMap<String, CompletableFuture<class_4231>>()

    // Buffers dropped from [buffers], oldest first; their AL buffers are discarded once
    // [RETIRE_MS] has passed.
    private val retired = java.util.concurrent.ConcurrentLinkedQueue<Retired>()

    /** How long a retired buffer is kept before it is discarded; checked every client tick. */
    private const val RETIRE_MS = 30_000L

    /**
     * Hooks expiry of retired buffers to the end of every client tick, from the first use of this
     * object onward.
     */
    init {
        (object : EventHandler<TickEvent.End>() {
            override fun getEventClass() = TickEvent.End::class.java
            override fun handle(event: TickEvent.End): Boolean {
                discardExpired()
                return false
            }
        }).register()
    }
    /**
     * The output is a mono PCM16 direct buffer sized from the measured sample count: 66150 samples
     * at 44100 Hz give 132300 bytes.
     */
    private fun decode(bytes: ByteArray, samples: Long): class_4231 {
        class_4228(ByteArrayInputStream(bytes)).use { stream ->
            val format = stream.method_19719()
            val rate = format.sampleRate.toInt()
            val channels = format.channels
            // A format outside the limits throws here, so the future from buffer completes
            // exceptionally.
            if (!CosmeticSoundLimits.fits(rate, channels)) throw java.io.IOException("Unsupported cosmetic sound format $format")
            // Channels is 1 because stereo input is averaged to mono below.
            val pcm = BufferUtils.createByteBuffer(CosmeticSoundLimits.pcmBytes(samples, rate, 1))

            // One PCM16 pass for every channel count: mono samples go straight into [pcm],
            // stereo pairs are averaged down to one mono sample.
            var left = 0f
            // paired carries a left sample across calls, so a pair split between two reads still
            // averages; an odd final sample is dropped.
            var paired = false
            val sink = FloatConsumer { sample ->
                if (channels == 1) {
                    // Writes stop once fewer than two bytes remain, so samples beyond the measured
                    // count are discarded instead of overflowing.
                    if (pcm.remaining() >= 2) pcm.putShort(pcm16(sample))
                } else if (!paired) {
                    left = sample
                    paired = true
                } else {
                    paired = false
                    // Example: left 0.5 and right -0.25 average to 0.125, and pcm16 gives 0.125 *
                    // 32767.5 - 0.5 = 4095.44, stored as 4095; 1.0 maps to 32767 and -1.0 to
                    // -32768.
                    if (pcm.remaining() >= 2) pcm.putShort(pcm16((left + sample) * 0.5f))
                }
            }
            while (pcm.remaining() >= 2 && stream.method_59758(sink)) {
                // reads until the stream ends or [pcm] is full
            }
            // After flip, the limit marks the bytes written; a stream shorter than measured leaves
            // the buffer partly filled.
            pcm.flip()
            // Stereo is reported with StereoDownmix's mono format, to match the averaged samples.
            val bufferFormat = if (channels == 1) format else StereoDownmix.format(format)
            return class_4231(pcm, bufferFormat)
        }
    }

    /** A float sample as a clamped signed 16-bit value. */
    private fun pcm16(sample: Float) = (sample * 32767.5f - 0.5f).toInt()
        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    /**
     * Drops every decoded buffer this library has made, live or retired, discarding the
     * OpenAL buffer of each. Registered bytes are left alone: a later play decodes again from
     * the bytes still held here.
     */
    @JvmStatic
    fun clearBuffers() {
        // Removed before discarding, so a play arriving afterwards finds nothing and decodes fresh
        for (key in buffers.keys) {
            // thenAccept discards only after a successful decode; a failed decode has nothing to
            // discard.
            buffers.remove(key)?.thenAccept { it.method_19687() }
        }
        // Long.MAX_VALUE makes every retired entry old enough.
        discardRetired(Long.MAX_VALUE)
    }

    /** Moves the key's decoded buffer, if any, to [retired] until it expires. */
    private fun dropBuffer(key: String) {
        // Nothing to retire when the key was never decoded or was already dropped.
        val future = buffers.remove(key) ?: return
        // Timestamped as it is queued, keeping the queue oldest first for discardRetired's head
        // check.
        retired.add(Retired(future, System.currentTimeMillis()))
    }

    private fun discardExpired() {
        // Example: a buffer retired at time t is discarded at the first check at or after t +
        // 30000.
        if (retired.isNotEmpty()) discardRetired(System.currentTimeMillis() - RETIRE_MS)
    }

    /**
     * Removes every retired buffer parked at or before [before] and discards its AL buffer
     * once its decode has completed.
     */
    private fun discardRetired(before: Long) {
        while (true) {
            // Stops at the first entry newer than before, relying on the oldest-first order.
            val head = retired.peek()?.takeIf { it.at <= before } ?: return
            // remove succeeds for only one caller, so a head taken at the same moment by another
            // tick or clearBuffers is not discarded twice; the loop then peeks again.
            if (retired.remove(head)) head.buffer.thenAccept { it.method_19687() }
        }
    }
}
