/*
 * Loads a pack's icon by delegating to the session, suspending until the bitmap or null arrives.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadPackIcon(session: PackSession, item: PackItem): ImageBitmap? = session.icon(item)
