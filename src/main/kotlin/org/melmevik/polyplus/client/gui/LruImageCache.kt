package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.ImageBitmap
import java.util.Collections

private const val MAX_IMAGES = 64

/** A thread-safe map of decoded images that drops the least recently used one past [MAX_IMAGES]. */
fun <K> lruImageCache(): MutableMap<K, ImageBitmap> = Collections.synchronizedMap(
    object : LinkedHashMap<K, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, ImageBitmap>?) = size > MAX_IMAGES
    },
)
