/*
 * Ties LocalSkinModel's watcher count to a composable's lifetime: it watches on entering
 * composition, unwatches on disposal, and returns slim, which reads the polled state.
 */
@file:JvmName("LocalSkinModelKt")

package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** observes for the lifetime of the caller; the poller only exists while someones looking. */
@Composable
internal fun rememberLocalSkinSlim(): Boolean {
    DisposableEffect(Unit) {
        LocalSkinModel.watch()
        onDispose { LocalSkinModel.unwatch() }
    }
    return LocalSkinModel.slim
}
