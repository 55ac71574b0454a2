package org.melmevik.polyplus.client.cosmetics

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path

import javax.imageio.ImageIO

private suspend fun writeCapeFile(bytes: ByteArray, file: Path): Path {
    // make sure the bytes are an image before writing them
    val image = ImageIO.read(ByteArrayInputStream(bytes))
    // ImageIO.read returns null rather than throwing for unrecognised formats.
    if (image == null) throw MojangCapeException("Cape texture isn't an image")
    // Files.write needs the parent directory to exist.
    Files.createDirectories(MojangCapeService.cacheDir)
    return Files.write(file, bytes)
}
