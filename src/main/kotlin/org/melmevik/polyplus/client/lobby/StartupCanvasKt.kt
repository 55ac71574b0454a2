/*
 * Opens bundled startup art from the classpath as a stream, failing when it is absent.
 */
@file:JvmName("StartupCanvasKt")

package org.melmevik.polyplus.client.lobby

import java.io.InputStream

/**
 * Throws IllegalStateException naming the path when no resource exists; a leading slash resolves
 * from the classpath root.
 */
internal fun openArt(path: String): InputStream =
    checkNotNull(StartupArt::class.java.getResourceAsStream(path)) { "Missing startup art $path" }
