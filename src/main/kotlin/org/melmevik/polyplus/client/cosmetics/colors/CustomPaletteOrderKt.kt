/*
 * Replaces a file's contents by first writing the whole text to a temporary file beside it and
 * then moving that file onto the target, so readers see the old file or the new one.
 */
@file:JvmName("CustomPaletteOrderKt")

package org.melmevik.polyplus.client.cosmetics.colors

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes through a temporary file in the same directory and moves it over [target], so a crash
 * mid-write doesn't leave a half-written file behind.
 */
fun writeAtomically(target: File, text: String) {
    val directory = target.absoluteFile.parentFile ?: throw IOException("No directory for $target")
    Files.createDirectories(directory.toPath())
    // The temporary file sits in the target's own directory, so the move stays on one filesystem,
    // which an atomic move needs.
    val temp = Files.createTempFile(directory.toPath(), target.name, ".tmp")
    try {
        Files.write(temp, text.toByteArray())
        try {
            Files.move(
                temp,
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // Some filesystems can't move atomically; fall back to a plain replacing move.
        catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary path is gone, so this only removes leftovers from
        // a failed write or move.
        Files.deleteIfExists(temp)
    }
}
