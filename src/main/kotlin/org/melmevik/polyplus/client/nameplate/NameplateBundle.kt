/*
 * Holds a bundle's key, hash and file, and readBytes rereads the whole file on every call.
 */
package org.melmevik.polyplus.client.nameplate

import java.nio.file.Files
import java.nio.file.Path

class NameplateBundle(
    val key: String,
    val hash: String,
    val file: Path,
) {

    fun readBytes(): ByteArray = Files.readAllBytes(file)
}
