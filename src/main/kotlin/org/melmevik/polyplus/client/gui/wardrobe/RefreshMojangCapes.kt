/*
 * Private suspending wrapper that awaits MojangCapeService.refresh inside a coroutine.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCapeService

private suspend fun refreshMojangCapes() {
    MojangCapeService.refresh()
}
