/*
 * Lets a URL be opened without any real connection: connect does nothing, and every stream is
 * built from the handler's byte array, whatever the URL names.
 */
package org.melmevik.polyplus.client.cosmetics.render

import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

private class CosmeticSoundStream(private val bytes: ByteArray) : URLStreamHandler() {
    override fun openConnection(url: URL): URLConnection = object : URLConnection(url) {
        override fun connect() = Unit
        // Each call builds a new CosmeticSoundBytes from the bytes given to the handler.
        override fun getInputStream(): InputStream = CosmeticSoundBytes(bytes)
    }
}
