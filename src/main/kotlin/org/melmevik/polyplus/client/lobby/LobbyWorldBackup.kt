/*
 * Zips a save folder into the backups directory under a timestamped name and returns that file
 * name. The archive is written to a .tmp file first and moved into place only after every entry is
 * written. On any failure the .tmp file is removed and the exception reaches the caller.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import net.minecraft.client.Minecraft

internal object LobbyWorldBackup {

    fun write(id: String): String {
        val game = Minecraft.m_20213497().f_25803373.toPath()
        val world = game.resolve("saves").resolve(id)
        val directory = game.resolve(BACKUPS)
        Files.createDirectories(directory)
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date())
        var zip = directory.resolve("${stamp}_$id.zip")
        var copy = 1
        // On a name clash, tries stamp_id_1.zip, then stamp_id_2.zip, and so on until a free name
        // is found.
        while (Files.exists(zip)) zip = directory.resolve("${stamp}_${id}_${copy++}.zip")
        val partial = directory.resolve("${zip.fileName}.tmp")
        var complete = false
        try {
            ZipOutputStream(Files.newOutputStream(partial)).use { out ->
                world.toFile().walkTopDown().filter { it.isFile }.forEach { file ->
                    out.putNextEntry(ZipEntry(world.relativize(file.toPath()).toString().replace('\\', '/')))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            Files.move(partial, zip)
            complete = true
        } finally {
            // Runs only when writing or moving failed, so no partial archive is left behind.
            if (!complete) Files.deleteIfExists(partial)
        }
        return zip.fileName.toString()
    }

    private const val BACKUPS = "backups"
}
