/*
 * Caps how many bytes an archive entry may be read into, and works out how many equal frames a
 * texture strip stacks vertically, falling back to one frame whenever the sizes don't line up.
 */
package org.melmevik.polyplus.client.cosmetics.assets

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/** Reads up to [limit] bytes, throwing if the stream holds more than that. */
fun InputStream.readAtMost(limit: Int): ByteArray {
    // Asking for one byte past the limit separates an over-limit stream from one exactly at it.
    val bytes = readNBytes(limit + 1)
    if (bytes.size > limit) throw RejectedArchiveException("Archive entry is over the $limit byte limit")
    return bytes
}

/**
 * Detects the frame count of a vertical strip from declared and actual
 * dimensions, falling back to a single frame when they don't fit evenly.
 */
fun detectVerticalTextureFrameCount(
    declaredWidth: Int,
    declaredHeight: Int,
    actualWidth: Int,
    actualHeight: Int,
): Int =
    when {
        // This also keeps the later modulo and division away from a zero divisor.
        declaredWidth <= 0 || declaredHeight <= 0 -> 1
        actualWidth == declaredWidth && actualHeight > declaredHeight -> {
            // Declared 16x16 with actual 16x64 gives 4 frames, while 16x40 leaves a remainder of 8
            // and falls back to 1.
            if (actualHeight % declaredHeight != 0) {
                1
            } else {
                actualHeight / declaredHeight
            }
        }
        else -> 1
    }

/** Unpacks downloaded cosmetic archives into their cache folders. */
object AssetArchive {
    /**
     * Unpacks the zip [archive] into [folder] within [limits]; an archive over a limit, an empty one
     * (or no zip), or one with an entry that would land outside [folder], is rejected and leaves no
     * folder behind.
     */
    fun materialize(archive: ByteArray, folder: Path, limits: ArchiveLimits) {
        val root = folder.toAbsolutePath().normalize()
        try {
            Files.createDirectories(root)
            var entries = 0
            var extracted = 0L
            ZipInputStream(archive.inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (++entries > limits.maxEntries) throw RejectedArchiveException("Archive has over ${limits.maxEntries} entries")
                    val target = root.resolve(entry.name).normalize()
                    if (!target.startsWith(root) || target == root) throw RejectedArchiveException("Archive entry ${entry.name} leaves its folder")
                    if (entry.isDirectory) {
                        Files.createDirectories(target)
                        continue
                    }
                    val bytes = zip.readAtMost(minOf(limits.maxEntryBytes, limits.maxExtractedBytes - extracted, Int.MAX_VALUE - 1L).toInt())
                    extracted += bytes.size
                    Files.createDirectories(target.parent)
                    Files.write(target, bytes)
                }
            }
            if (entries == 0) throw RejectedArchiveException("Archive holds nothing, or is no zip")
        } catch (e: Throwable) {
            root.toFile().deleteRecursively()
            throw if (e is ZipException) RejectedArchiveException("Archive is not a readable zip: ${e.message}") else e
        }
    }
}
