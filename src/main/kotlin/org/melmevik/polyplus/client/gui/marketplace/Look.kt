package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

/**
 * A player model that draws the worn cosmetics on it.
 *
 * @property source the [PlayerPreviewSource] that renders the avatar.
 * @property reach how far the worn cosmetics reach to either side of the bare
 *   body.
 */
internal class Look(val source: PlayerPreviewSource, val reach: SideReach)
