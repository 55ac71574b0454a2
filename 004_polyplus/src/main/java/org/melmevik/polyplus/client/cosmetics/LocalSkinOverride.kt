/*
 * Returns the local preview skin for a player id, taken from MojangSkinService.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.UUID
import kotlin.jvm.JvmStatic
import org.melmevik.polyplus.client.gui.preview.PreviewSkin

object LocalSkinOverride {
    @JvmStatic
    fun forPlayer(playerId: UUID): PreviewSkin? = MojangSkinService.localPreviewSkin(playerId)
}
