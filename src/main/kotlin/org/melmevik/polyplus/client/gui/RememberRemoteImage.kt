package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap

/** The image at [url] once RemoteImageCache has it; null while it loads, when it fails or without a url. */
@Composable
fun rememberRemoteImage(url: String?): ImageBitmap? {
    val image by produceState(url?.let(RemoteImageCache::cached), url) {
        if (url != null && value == null) value = RemoteImageCache.get(url)
    }
    return image
}
