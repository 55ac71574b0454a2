package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.delay

/** Bumps the cape texture version after waiting a minute. */
private suspend fun bumpTextureVersion() {
    // 60000 ms is one minute; delay suspends without blocking the thread.
    delay(60000)
    MojangCapeService.textureVersion++
}
