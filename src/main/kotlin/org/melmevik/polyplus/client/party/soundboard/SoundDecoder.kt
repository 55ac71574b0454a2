/*
 * Turns a user-chosen MP3, WAV, OGG or FLAC file into 48 kHz mono 16-bit samples for the party
 * soundboard, reporting every failure as a SoundException with a message fit to show the user.
 * decode checks the file size, picks a format decoder from the extension, and each decoder returns
 * a Pcm holding interleaved samples with their channel count and rate. toVoice then folds that Pcm
 * to mono and resamples it. WAV goes through javax.sound, OGG through LWJGL's STB Vorbis on a
 * native copy of the file, and MP3 through javamp3 after a hand-written scan finds the first real
 * frame. FLAC is decoded by hand with the Bits reader and already comes out as mono.
 */
package org.melmevik.polyplus.client.party.soundboard

import fr.delthas.javamp3.Sound
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.nio.file.Files
import java.nio.file.Path
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.min
import org.lwjgl.stb.STBVorbis
import org.lwjgl.stb.STBVorbisInfo
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil

/**
 * Decodes MP3, WAV, OGG and FLAC files into the soundboard's send format: 48 kHz mono 16-bit PCM,
 * capped at [MAX_SECONDS] seconds.
 */
internal object SoundDecoder {

    /**
     * Each decoder stops reading after this many seconds at the source rate. At 48 kHz that is
     * 480000 samples, the same as MAX_SAMPLES.
     */
    const val MAX_SECONDS = 10
    /**
     * 8 MiB, or 8388608 bytes. It is checked against the size reported before reading and again in
     * readFile against the bytes actually read.
     */
    const val MAX_FILE_BYTES = 8L * 1024 * 1024

    /**
     * Lower case, because both supports and decode lower-case the extension before looking it up.
     */
    val EXTENSIONS = listOf("mp3", "wav", "ogg", "flac")

    /** Upper-case list of the supported formats, used in the unsupported-type message. */
    val FORMATS = EXTENSIONS.map { it.uppercase() }.let { formats ->
        if (formats.size < 2) formats.joinToString()
        else formats.dropLast(1).joinToString(", ") + " or " + formats.last()
    }

    /**
     * The extension is whatever follows the last dot. For example, "clip.MP3" gives "mp3" and is
     * accepted, while a name with no dot gives an empty string that matches nothing.
     */
    fun supports(path: Path): Boolean = path.fileName.toString().substringAfterLast('.', "").lowercase() in EXTENSIONS

    /**
     * Reads and decodes [path]. Throws [SoundException] with a user-displayable message on any
     * file or format problem.
     */
    fun decode(path: Path): ShortArray {
        // Any failure to stat the file, such as a missing file or a permission error, becomes the
        // same user message.
        val size = try {
            Files.size(path)
        } catch (t: Throwable) {
            throw SoundException("Couldn't open that file.")
        }
        // Rejects large files before any of them is read into memory.
        if (size > MAX_FILE_BYTES) throw SoundException("That file is too big. Keep sounds under 8 MB.")
        // Uses the same extension parsing as supports, so only files that supports accepts reach a
        // decoder.
        val pcm = when (path.fileName.toString().substringAfterLast('.', "").lowercase()) {
            "mp3" -> decodeMp3(path)
            "ogg" -> decodeOgg(path)
            "wav" -> decodeWav(path)
            "flac" -> decodeFlac(path)
            else -> throw SoundException("That file type isn't supported. Use $FORMATS.")
        }
        // toVoice divides by channels and rate, so a Pcm with no samples or non-positive values
        // has to be stopped here.
        if (pcm.samples.isEmpty() || pcm.channels <= 0 || pcm.rate <= 0) throw SoundException("That sound is empty.")
        return pcm.toVoice()
    }

    /**
     * Samples are interleaved frame by frame, so the number of frames is samples.size / channels.
     */
    private class Pcm(val samples: ShortArray, val channels: Int, val rate: Int)

    /**
     * Reads the whole file for the MP3 and FLAC decoders, which parse raw bytes.
     */
    private fun readFile(path: Path): ByteArray {
        val bytes = try {
            Files.readAllBytes(path)
        } catch (t: Throwable) {
            throw SoundException("Couldn't open that file.")
        }
        if (bytes.size > MAX_FILE_BYTES) throw SoundException("That file is too big. Keep sounds under 8 MB.")
        return bytes
    }

    /**
     * Returns the offset just past any ID3v2 tags at the start of the data. The loop skips tags
     * that follow one another, and it returns 0 when there is no tag.
     */
    private fun skipId3(data: ByteArray): Int {
        var pos = 0
        while (pos + 10 <= data.size &&
            data[pos] == 'I'.code.toByte() &&
            data[pos + 1] == 'D'.code.toByte() &&
            data[pos + 2] == '3'.code.toByte()
        ) {
            var size = 0
            // The tag size is stored in four bytes that hold 7 bits each. For example, the bytes
            // 00 00 02 01 give (2 shl 7) or 1 = 257, so pos advances by 10 + 257.
            for (i in 6..9) size = (size shl 7) or (data[pos + i].toInt() and 0x7F)
            // Flag bit 0x10 marks a 10-byte footer after the tag body.
            val footer = if (data[pos + 5].toInt() and 0x10 != 0) 10 else 0
            pos += 10 + size + footer
        }
        // The offset is clamped because a declared tag size can run past the end of the data.
        return pos.coerceAtMost(data.size)
    }

    /** Decodes with the JDK's built-in parser, converting to 16-bit little-endian PCM. */
    private fun decodeWav(path: Path): Pcm = try {
        // getAudioInputStream(InputStream) needs mark and reset to probe the format, which
        // BufferedInputStream supplies.
        BufferedInputStream(Files.newInputStream(path)).use { readWav(it) }
    } catch (e: SoundException) {
        throw e
    } catch (e: Exception) {
        throw SoundException("Couldn't read that WAV file. Try saving it as 16-bit PCM.")
    }

    private fun readWav(input: BufferedInputStream): Pcm =
        AudioSystem.getAudioInputStream(input).use { source ->
            val fmt = source.format
            // Kept at least 1 so that the frame size in the target format is never zero.
            val channels = fmt.channels.coerceAtLeast(1)
            val rate = fmt.sampleRate.toInt()
            // The target is signed 16-bit little-endian (bigEndian false) at the source rate and
            // channel count, with frames of channels * 2 bytes.
            val target = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED, fmt.sampleRate, 16, channels, channels * 2, fmt.sampleRate, false,
            )
            // The conversion stream is skipped when the source already has exactly that layout.
            val converted = if (fmt.matches(target)) source else AudioSystem.getAudioInputStream(target, source)
            converted.use { stream ->
                val bytes = stream.readNBytes(rate.coerceAtLeast(1) * MAX_SECONDS * channels * 2)
                // Each pair of bytes becomes one short: the low byte is masked, and the high byte
                // keeps its sign.
                Pcm(ShortArray(bytes.size / 2) { i -> ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8)).toShort() }, channels, rate)
            }
        }

    /** Decodes with STB Vorbis from a native copy of the whole file. */
    private fun decodeOgg(path: Path): Pcm {
        // STB Vorbis decodes from memory, so the whole file is read first.
        val bytes = try {
            Files.readAllBytes(path)
        } catch (t: Throwable) {
            throw SoundException("Couldn't open that file.")
        }
        // The buffer is off-heap memory that the garbage collector does not reclaim, so the outer
        // finally frees it.
        val input = MemoryUtil.memAlloc(bytes.size)
        try {
            // flip sets position 0 and the limit at the copied length, so the decoder sees exactly
            // the file's bytes.
            input.put(bytes).flip()
            // The stack frame only holds the error-code int during the open call.
            val handle = MemoryStack.stackPush().use { stack ->
                STBVorbis.stb_vorbis_open_memory(input, stack.mallocInt(1), null)
            }
            // A zero handle means the data could not be opened as Vorbis.
            if (handle == 0L) throw SoundException("Couldn't read that OGG file.")
            try {
                val (channels, rate) = STBVorbisInfo.malloc().use { info ->
                    STBVorbis.stb_vorbis_get_info(handle, info)
                    info.channels() to info.sample_rate()
                }
                if (channels <= 0 || rate <= 0) throw SoundException("Couldn't read that OGG file.")
                // The limit counts shorts, not frames. For example, 44100 Hz stereo gives 44100 *
                // 10 * 2 = 882000.
                val limit = rate * MAX_SECONDS * channels
                val out = MemoryUtil.memAllocShort(limit)
                try {
                    var total = 0
                    // Each call writes interleaved frames from the buffer's position into its
                    // remaining space and returns frames per channel. The loop ends at end of
                    // stream or when the buffer is full.
                    while (total < limit) {
                        out.position(total)
                        val frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, out)
                        if (frames <= 0) break
                        // total counts shorts, so it moves forward by frames times channels.
                        total += frames * channels
                    }
                    val samples = ShortArray(total)
                    // Only the filled prefix, total shorts, is copied out.
                    out.position(0)
                    out.get(samples, 0, total)
                    return Pcm(samples, channels, rate)
                } finally {
                    // The three finally blocks release resources in the reverse of the order they
                    // were acquired: the sample buffer, then the decoder, then the file copy.
                    MemoryUtil.memFree(out)
                }
            } finally {
                STBVorbis.stb_vorbis_close(handle)
            }
        } finally {
            MemoryUtil.memFree(input)
        }
    }

    /**
     * version is the raw 2-bit header code, layer is 1 to 3, rate is in Hz, and length is the
     * whole frame size in bytes, header included.
     */
    private class Mp3Frame(val version: Int, val layer: Int, val rate: Int, val length: Int)

    /**
     * These are the MPEG-1 rates. mp3Frame shifts them right once for MPEG-2 and twice for
     * MPEG-2.5.
     */
    private val MP3_RATES = intArrayOf(44100, 48000, 32000)
    /**
     * Bitrates in kbit/s. Index 0 (free format) and 15 are rejected by mp3Frame before a lookup.
     */
    private val MP3_BITRATES = arrayOf(
        intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448), // v1 L1
        intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),    // v1 L2
        intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),     // v1 L3
        intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),    // v2 L1
        intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),         // v2 L2/L3
    )

    /**
     * Parses the 4-byte header at at and returns null for anything that is not a usable frame
     * header. A negative at also returns null, which is how decodeMp3 handles mp3Start's -1.
     */
    private fun mp3Frame(data: ByteArray, at: Int, end: Int): Mp3Frame? {
        if (at < 0 || at + 4 > end) return null
        val b1 = data[at + 1].toInt() and 0xFF
        val b2 = data[at + 2].toInt() and 0xFF
        /**
         * The sync word is 11 set bits: the whole first byte plus the top three bits of the
         * second.
         */
        if (data[at].toInt() and 0xFF != 0xFF || b1 and 0xE0 != 0xE0) return null
        // Version: 0 = 2.5, 2 = 2, 3 = 1. Layer code: 3 = I, 2 = II, 1 = III.
        val version = b1 shr 3 and 3
        /**
         * Layer codes 3, 2 and 1 map to layers 1, 2 and 3. Reserved code 0 maps to 4, which the
         * next check rejects.
         */
        val layer = 4 - (b1 shr 1 and 3)
        val bitrateIndex = b2 shr 4
        val rateIndex = b2 shr 2 and 3
        /**
         * Rejects the reserved version, the reserved layer, free-format and invalid bitrates, and
         * the reserved rate index.
         */
        if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return null
        /**
         * For example, rate index 1 in MPEG-2 gives 48000 shr 1 = 24000.
         */
        val rate = MP3_RATES[rateIndex] shr if (version == 3) 0 else if (version == 2) 1 else 2
        val bitrate = MP3_BITRATES[if (version == 3) layer - 1 else if (layer == 1) 3 else 4][bitrateIndex] * 1000
        val padding = b2 shr 1 and 1
        val length = when {
            layer == 1 -> (12 * bitrate / rate + padding) * 4
            // MPEG-2 and 2.5 Layer III frames hold half as many samples, hence 72 instead of 144.
            layer == 3 && version != 3 -> 72 * bitrate / rate + padding
            else -> 144 * bitrate / rate + padding
        }
        /**
         * For example, MPEG-1 Layer III at 128 kbit/s and 44100 Hz with no padding gives 144 *
         * 128000 / 44100 = 417 bytes.
         */
        return Mp3Frame(version, layer, rate, length)
    }

    /** First frame start at or after [from], verified by the next frame sharing its format; -1 if none. */
    private fun mp3Start(data: ByteArray, from: Int, end: Int): Int {
        // The scan moves one byte at a time. A candidate counts only if its frame ends exactly at
        // end or the next header agrees on version, layer and rate, which filters out stray sync
        // bytes in junk or tag data.
        var at = from
        // The bound leaves room for the 4 header bytes.
        while (at < end - 3) {
            val frame = mp3Frame(data, at, end)
            if (frame != null) {
                val next = at + frame.length
                if (next == end || mp3Frame(data, next, end)?.let { it.version == frame.version && it.layer == frame.layer && it.rate == frame.rate } == true) return at
            }
            at++
        }
        return -1
    }

    private fun decodeMp3(path: Path): Pcm {
        val data = readFile(path)
        // An ID3v1 tag is a fixed 128 bytes at the end.
        val tagged = data.size >= 128 && data[data.size - 128] == 'T'.code.toByte() && data[data.size - 127] == 'A'.code.toByte() && data[data.size - 126] == 'G'.code.toByte()
        // A trailing ID3v1 tag is left out of the scan and out of the bytes given to the decoder.
        val end = if (tagged) data.size - 128 else data.size
        val start = mp3Start(data, skipId3(data), end)
        val first = mp3Frame(data, start, end)
            ?: throw SoundException("Couldn't read that MP3 file.")
        // Only MPEG-1 streams (32, 44.1 or 48 kHz) are accepted. MPEG-2 and 2.5 are refused with a
        // message about the sample rate.
        if (first.version != 3) {
            throw SoundException("That MP3's sample rate isn't supported. Save it at 44.1 or 48 kHz and try again.")
        }
        val decoder = try {
            // The decoder sees only the bytes from the first verified frame up to end.
            Sound(ByteArrayInputStream(data, start, end - start))
        } catch (e: Exception) {
            throw SoundException("Couldn't read that MP3 file.")
        }
        val channels = if (decoder.isStereo) 2 else 1
        // The byte cap covers ten seconds of 16-bit samples. For example, 44100 Hz stereo gives
        // 1764000.
        val limit = decoder.samplingFrequency * MAX_SECONDS * channels * 2
        val out = ByteArray(limit)
        var total = 0
        try {
            while (total < out.size) {
                // Reads in MP3_CHUNK steps, and the last request is clipped to the room left.
                val read = decoder.read(out, total, min(MP3_CHUNK, out.size - total))
                if (read <= 0) break
                total += read
            }
        } catch (e: Exception) {
            // A decoding error after some output keeps what was read. Only an error before any
            // output fails the file.
            if (total == 0) throw SoundException("Couldn't read that MP3 file.")
        }
        // Same little-endian conversion as for WAV. A trailing odd byte is dropped by total / 2.
        return Pcm(ShortArray(total / 2) { i -> ((out[i * 2].toInt() and 0xFF) or (out[i * 2 + 1].toInt() shl 8)).toShort() }, channels, decoder.samplingFrequency)
    }

    private const val MP3_ERROR = "Couldn't read that MP3 file."

    /** Bytes requested from the MP3 decoder per read. */
    private const val MP3_CHUNK = 576 * 8

    /** Big-endian bit reader with unary read and alignment, for FLAC. */
    private class Bits(private val data: ByteArray, start: Int) {
        /**
         * Counts bits from the start of data, reading the most significant bit of each byte first.
         */
        var position = start * 8

        /**
         * The index of the byte holding the next unread bit. Right after align it is the first
         * unread byte.
         */
        val byte get() = position ushr 3

        /**
         * Reads count bits, at most 32, piece by piece within each byte. Reading past the data
         * throws EOFException, which decodeFlac treats as a bad frame.
         */
        fun read(count: Int): Int {
            var result = 0L
            var left = count
            while (left > 0) {
                val index = position ushr 3
                if (index >= data.size) throw EOFException()
                val part = min(8 - (position and 7), left)
                // Shifts the wanted bits of the current byte down to the bottom and masks them.
                // For example, at bit offset 5 with 6 bits wanted, the first part is the byte's
                // last 3 bits.
                val chunk = data[index].toInt() and 0xFF ushr (8 - (position and 7) - part) and ((1 shl part) - 1)
                result = (result shl part) or chunk.toLong()
                left -= part
                position += part
            }
            return result.toInt()
        }

        /**
         * Sign-extends from count bits. For example, reading 4 bits of 1110 gives 14, and 14 shl
         * 28 shr 28 = -2.
         */
        fun signed(count: Int): Int = if (count == 0) 0 else read(count).let { it shl (32 - count) shr (32 - count) }

        /**
         * Counts the 0 bits before the next 1 bit and consumes that 1 as well.
         */
        fun unary(): Int {
            var count = 0
            while (true) {
                val index = position ushr 3
                if (index >= data.size) throw EOFException()
                // Shifting left and masking to 8 bits drops the bits of this byte that were
                // already read.
                val rest = data[index].toInt() and 0xFF shl (position and 7) and 0xFF
                if (rest != 0) {
                    // For example, a remaining byte of 0x16 (00010110) has 27 leading zeros as an
                    // Int, so 27 - 24 = 3 zeros. The position then moves forward 4 bits.
                    val zeros = Integer.numberOfLeadingZeros(rest) - 24
                    position += zeros + 1
                    return count + zeros
                }
                // When the rest of the byte is all zero, its bit count is added and the scan moves
                // on to the next byte.
                count += 8 - (position and 7)
                position = (index + 1) * 8
            }
        }

        fun align() {
            // Rounds up to a multiple of 8. For example, 13 becomes 16, and 16 stays 16.
            position = position + 7 and 7.inv()
        }
    }

    /**
     * total is the STREAMINFO sample count per channel, and start is the byte offset of the first
     * audio frame.
     */
    private class FlacInfo(val rate: Int, val channels: Int, val depth: Int, val total: Long, val start: Int)

    /**
     * Table for the frame header's CRC-8 (polynomial 0x07, most significant bit first).
     */
    private val CRC8 = IntArray(256) { var c = it; repeat(8) { c = if (c and 0x80 != 0) (c shl 1) xor 0x07 and 0xFF else c shl 1 and 0xFF }; c }
    /**
     * Table for the whole frame's CRC-16 (polynomial 0x8005, most significant bit first).
     */
    private val CRC16 = IntArray(256) { var c = it shl 8; repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x8005 and 0xFFFF else c shl 1 and 0xFFFF }; c }

    /**
     * Skips any leading ID3v2 tag, requires the "fLaC" marker, then walks the metadata blocks to
     * the one flagged last. Each block has a 4-byte header: the last flag in bit 7, the type in
     * the low 7 bits, and a 24-bit length.
     */
    private fun flacInfo(data: ByteArray): FlacInfo {
        var pos = skipId3(data)
        if (pos + 4 > data.size || String(data, pos, 4, Charsets.ISO_8859_1) != "fLaC") throw SoundException("Couldn't read that FLAC file.")
        pos += 4
        var info: FlacInfo? = null
        var last = false
        while (!last) {
            if (pos + 4 > data.size) throw SoundException("Couldn't read that FLAC file.")
            val header = data[pos].toInt() and 0xFF
            val length = (data[pos + 1].toInt() and 0xFF shl 16) or (data[pos + 2].toInt() and 0xFF shl 8) or (data[pos + 3].toInt() and 0xFF)
            pos += 4
            // A block must fit inside the data, and type 127 is rejected.
            if (pos + length > data.size || header and 0x7F == 127) throw SoundException("Couldn't read that FLAC file.")
            // Type 0 is STREAMINFO, which needs at least 34 bytes.
            if (header and 0x7F == 0) {
                if (length < 34) throw SoundException("Couldn't read that FLAC file.")
                // Skips the 10 bytes of minimum and maximum block and frame sizes to reach the
                // 20-bit rate, 3-bit channels minus one, 5-bit depth minus one, and 36-bit sample
                // count.
                val bits = Bits(data, pos + 10)
                val rate = bits.read(20)
                val channels = bits.read(3) + 1
                val depth = bits.read(5) + 1
                // The 36-bit count is built from its top 4 bits and low 32 bits. The mask stops
                // the low part from being sign-extended.
                info = FlacInfo(rate, channels, depth, (bits.read(4).toLong() shl 32) or (bits.read(32).toLong() and 0xFFFFFFFFL), 0)
            }
            pos += length
            last = header and 0x80 != 0
        }
        val found = info ?: throw SoundException("Couldn't read that FLAC file.")
        if (found.rate <= 0 || found.rate > MAX_FLAC_RATE) throw SoundException("That FLAC file's sample rate isn't supported.")
        if (found.depth !in 4..24) throw SoundException("That FLAC file's bit depth isn't supported. Use 16 or 24-bit.")
        // The copy records pos, now just past the last metadata block, as the start of the audio
        // frames.
        return FlacInfo(found.rate, found.channels, found.depth, found.total, pos)
    }

    private const val MAX_FLAC_RATE = 384000

    private const val FLAC_ERROR = "Couldn't read that FLAC file."

    /** Decodes fixed/LPC FLAC frames to 16-bit mono, stopping cleanly at the first frame that fails its checksums. */
    private fun decodeFlac(path: Path): Pcm {
        // The output buffer holds ten seconds at the source rate, for example 441000 samples at
        // 44100 Hz. It is sized exactly when STREAMINFO gives a shorter known total.
        val data = readFile(path)
        val info = flacInfo(data)
        val limit = MAX_SECONDS * info.rate
        val samples = ShortArray(if (info.total in 1 until limit) info.total.toInt() else limit)
        // Eight per-channel buffers, reused across frames. flacFrame grows them when a block needs
        // more room.
        val channels = Array(8) { IntArray(0) }
        val bits = Bits(data, info.start)
        var count = 0
        // Decoding stops when the output is full or when fewer than two bytes remain.
        while (count < samples.size && bits.byte + 2 <= data.size) {
            val frameStart = bits.byte
            // Any exception, such as EOFException from Bits or an out-of-range write, is treated
            // as a failed frame.
            val result = try {
                flacFrame(data, bits, info, channels)
            } catch (e: Exception) {
                -1
            }
            if (result < 0) {
                // A bad first frame fails the whole file. A later bad frame only ends decoding
                // early.
                if (count == 0) throw SoundException("Couldn't read that FLAC file.")
                break
            }
            // Unpacks flacFrame's result. For example, 65538 gives 2 channels and 65538 ushr 4 =
            // 4096 samples.
            val channelCount = result and 15
            val length = result ushr 4
            val depth = info.depth
            for (i in 0 until min(length, samples.size - count)) {
                var sum = 0L
                for (ch in 0 until channelCount) sum += channels[ch][i]
                // Averages the channels to mono. The sum is a Long so that eight 24-bit channels
                // cannot overflow.
                val value = (sum / channelCount).toInt()
                // Scales to 16 bits: 24-bit samples shift right by 8, and 12-bit samples shift
                // left by 4.
                val clamped = if (depth > 16) value shr (depth - 16) else value shl (16 - depth)
                samples[count + i] = clamped.coerceIn(-32768, 32767).toShort()
            }
            count += min(length, samples.size - count)
            // Ends decoding if the frame did not move the reader forward.
            if (bits.byte <= frameStart) break
        }
        // Trims the output when decoding stopped early. The result is already mono, so toVoice
        // only resamples it.
        return Pcm(if (count == samples.size) samples else samples.copyOf(count), 1, info.rate)
    }

    /** @return the block size shifted left by 4 and or'ed with the channel count, or -1 if the frame is not a valid one. */
    private fun flacFrame(data: ByteArray, bits: Bits, info: FlacInfo, channels: Array<IntArray>): Int {
        // bits must start at a byte boundary. The first 15 bits are the 14-bit sync code plus a
        // zero reserved bit, and the blocking-strategy bit after them is ignored.
        val start = bits.byte
        if (bits.read(15) != 0b111111111111100) return -1
        bits.read(1)
        val blockSizeCode = bits.read(4)
        val sampleRateCode = bits.read(4)
        val channelBits = bits.read(4)
        val depthCode = bits.read(3)
        // Rejects a set reserved bit, block-size code 0, rate code 15, channel codes above 10 and
        // depth code 3.
        if (bits.read(1) != 0 || blockSizeCode == 0 || sampleRateCode == 15 || channelBits > 10 || depthCode == 3) return -1
        // UTF-8 style frame/sample number.
        val head = bits.read(8)
        // The number of continuation bytes follows from the leading 1 bits of the first byte. For
        // example, 0xC5 has one continuation byte.
        val extra = when {
            head and 0x80 == 0 -> 0
            head and 0xE0 == 0xC0 -> 1
            head and 0xF0 == 0xE0 -> 2
            head and 0xF8 == 0xF0 -> 3
            head and 0xFC == 0xF8 -> 4
            head and 0xFE == 0xFC -> 5
            head == 0xFE -> 6
            else -> return -1
        }
        // Each continuation byte must have the form 10xxxxxx. The decoded number itself is not
        // used.
        for (i in 0 until extra) if (bits.read(8) and 0xC0 != 0x80) return -1
        // Codes 2 to 5 give 576 to 4608, codes 8 to 15 give 256 to 32768 (code 12 gives 4096), and
        // codes 6 and 7 store the size minus one in 8 or 16 extra bits.
        val size = when (blockSizeCode) {
            1 -> 192
            in 2..5 -> 576 shl (blockSizeCode - 2)
            6 -> bits.read(8) + 1
            7 -> bits.read(16) + 1
            else -> 256 shl (blockSizeCode - 8)
        }
        // Rate codes 12 to 14 carry extra bits that are skipped, since the rate always comes from
        // STREAMINFO.
        when (sampleRateCode) {
            12 -> bits.read(8)
            13, 14 -> bits.read(16)
        }
        // Every header field up to here adds up to whole bytes, so this is exactly where the CRC-8
        // byte starts.
        val headerEnd = bits.byte
        var crc8 = 0
        for (i in start until headerEnd) crc8 = CRC8[crc8 xor (data[i].toInt() and 0xFF)]
        if (bits.read(8) != crc8) return -1
        // Code 0 means the STREAMINFO depth. A frame whose depth differs from it, including code
        // 7's 32 bits, is rejected.
        val depth = when (depthCode) {
            0 -> info.depth
            1 -> 8
            2 -> 12
            4 -> 16
            5 -> 20
            6 -> 24
            else -> 32
        }
        if (depth != info.depth) return -1
        // Codes 0 to 7 mean 1 to 8 independent channels. Codes 8 to 10 are stereo pairs:
        // left/side, side/right and mid/side.
        val channelCount = if (channelBits < 8) channelBits + 1 else 2
        for (ch in 0 until channelCount) {
            if (channels[ch].size < size) channels[ch] = IntArray(size)
            // The side channel needs one extra bit: it is channel 1 in left/side and mid/side, and
            // channel 0 in side/right.
            val side = channelBits == 8 && ch == 1 || channelBits == 9 && ch == 0 || channelBits == 10 && ch == 1
            if (!flacSubframe(bits, channels[ch], size, if (side) depth + 1 else depth)) return -1
        }
        // The channels array always has eight entries, so index 1 exists even for mono. It is only
        // used for codes 8 to 10.
        val l = channels[0]
        val r = channels[1]
        when (channelBits) {
            // Left/side: right = left - side.
            8 -> for (i in 0 until size) r[i] = l[i] - r[i]
            // Side/right: left = side + right.
            9 -> for (i in 0 until size) l[i] += r[i]
            // Mid/side: the low bit of side is restored into the doubled mid. For example, left 5
            // and right 2 were stored as mid 3 and side 3, so mid becomes 7, and (7 + 3) shr 1 = 5
            // and (7 - 3) shr 1 = 2.
            10 -> for (i in 0 until size) {
                val right = r[i]
                val mid = l[i] shl 1 or (right and 1)
                l[i] = mid + right shr 1
                r[i] = mid - right shr 1
            }
        }
        // Frames are padded to a byte boundary before the CRC-16.
        bits.align()
        var crc = 0
        // CRC-16 over every frame byte from the sync code to the padding.
        for (i in start until bits.byte) crc = crc shl 8 and 0xFFFF xor CRC16[(crc ushr 8) xor (data[i].toInt() and 0xFF)]
        if (bits.read(16) != crc) return -1
        return size shl 4 or channelCount
    }

    /**
     * Decodes one subframe into samples[0 until size]. It returns false for a set padding bit, a
     * reserved type or inconsistent parameters.
     */
    private fun flacSubframe(bits: Bits, samples: IntArray, size: Int, depth: Int): Boolean {
        if (bits.read(1) != 0) return false
        val type = bits.read(6)
        // The wasted-bits count is a unary value plus one. For example, unary 0 means one wasted
        // low bit, so the samples are coded with one bit less.
        val wasted = if (bits.read(1) == 1) bits.unary() + 1 else 0
        if (wasted >= depth) return false
        val width = depth - wasted
        // Type 0 is constant, 1 is verbatim, 8 to 12 are fixed predictors of order 0 to 4, and 32
        // to 63 are LPC of order 1 to 32.
        when {
            type == 0 -> samples.fill(bits.signed(width), 0, size)
            type == 1 -> for (i in 0 until size) samples[i] = bits.signed(width)
            type in 8..12 -> {
                val order = type - 8
                // The warm-up samples cannot outnumber the block.
                if (order > size) return false
                for (i in 0 until order) samples[i] = bits.signed(width)
                if (!flacResidual(bits, samples, size, order)) return false
                // The residual already in samples has the fixed polynomial prediction added to it.
                // For example, order 2 predicts 2 * s[i-1] - s[i-2].
                for (i in order until size) samples[i] += when (order) {
                    0 -> 0L
                    1 -> samples[i - 1].toLong()
                    2 -> 2L * samples[i - 1] - samples[i - 2]
                    3 -> 3L * samples[i - 1] - 3L * samples[i - 2] + samples[i - 3]
                    else -> 4L * samples[i - 1] - 6L * samples[i - 2] + 4L * samples[i - 3] - samples[i - 4]
                }.toInt()
            }
            type >= 32 -> {
                val order = type - 31
                if (order > size) return false
                for (i in 0 until order) samples[i] = bits.signed(width)
                // Coefficient precision is a 4-bit value plus one, and the all-ones value is
                // rejected.
                val precision = bits.read(4) + 1
                if (precision == 16) return false
                // The 5-bit signed shift must not be negative.
                val shift = bits.signed(5)
                if (shift < 0) return false
                val coefficients = IntArray(order) { bits.signed(precision) }
                if (!flacResidual(bits, samples, size, order)) return false
                for (i in order until size) {
                    var sum = 0L
                    // The prediction is the coefficient-weighted sum of earlier samples, shifted
                    // right and added to the residual.
                    for (j in 0 until order) sum += coefficients[j].toLong() * samples[i - 1 - j]
                    samples[i] += (sum shr shift).toInt()
                }
            }
            else -> return false
        }
        // Restores the wasted low bits as zeros.
        if (wasted > 0) for (i in 0 until size) samples[i] = samples[i] shl wasted
        return true
    }

    /**
     * Reads Rice-coded residuals into samples from index order up to size. Method 0 uses 4-bit
     * parameters and method 1 uses 5-bit ones, and an all-ones parameter escapes to raw signed
     * values of a 5-bit width.
     */
    private fun flacResidual(bits: Bits, samples: IntArray, size: Int, order: Int): Boolean {
        val method = bits.read(2)
        if (method > 1) return false
        val parameterBits = if (method == 0) 4 else 5
        val escape = (1 shl parameterBits) - 1
        val partitionOrder = bits.read(4)
        val partitions = 1 shl partitionOrder
        // The block must split evenly into 2^partitionOrder partitions, and the first partition
        // must hold the warm-up. For example, size 4096 with partition order 4 gives 256 per
        // partition, and the first one codes 256 - order residuals.
        if (size shr partitionOrder shl partitionOrder != size || size shr partitionOrder < order) return false
        var index = order
        for (partition in 0 until partitions) {
            val count = if (partition == 0) (size shr partitionOrder) - order else size shr partitionOrder
            val parameter = bits.read(parameterBits)
            if (parameter == escape) {
                val width = bits.read(5)
                for (i in 0 until count) samples[index++] = bits.signed(width)
            } else for (i in 0 until count) {
                // The Rice quotient is coded in unary and the remainder in parameter bits.
                val value = (bits.unary().toLong() shl parameter) or bits.read(parameter).toLong()
                // Zigzag decode: even values are non-negative and odd values negative, so 0, 1, 2
                // and 3 become 0, -1, 1 and -2.
                samples[index++] = (value ushr 1 xor -(value and 1)).toInt()
            }
        }
        return true
    }

    /**
     * Ten seconds at 48 kHz.
     */
    private const val MAX_SAMPLES = 480000

    /** Folds to mono, resamples to 48 kHz and caps the length. */
    private fun Pcm.toVoice(): ShortArray {
        // A trailing partial frame is ignored.
        val frames = samples.size / channels
        val mono = FloatArray(frames) { f ->
            var sum = 0f
            for (c in 0 until channels) sum += samples[f * channels + c]
            sum / channels
        }
        val target = 48000
        // The output length is scaled to 48 kHz in Long to avoid overflow. For example, 441000
        // frames at 44100 Hz give 480000.
        val count = (frames.toLong() * target / rate).toInt().coerceAtMost(MAX_SAMPLES)
        // Source frames per output sample. For example, 44100 / 48000 = 0.91875.
        val scale = rate.toDouble() / target
        return ShortArray(count) { n ->
            val position = n * scale
            // Linear interpolation between the two nearest source frames, with both indexes
            // clamped to the last frame. For example, n = 10 at 44.1 kHz gives position 9.1875, so
            // 0.1875 of the way from mono[9] to mono[10].
            val index = position.toInt().coerceAtMost(frames - 1)
            val next = (index + 1).coerceAtMost(frames - 1)
            val a = mono[index]
            val b = mono[next]
            (a + (b - a) * (position - index).toFloat()).toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
