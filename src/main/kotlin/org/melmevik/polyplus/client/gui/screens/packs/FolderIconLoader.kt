package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.graphics.ImageBitmap

/** Loads a folder's custom icon from the session. */
internal suspend fun folderIconLoader(session: PackSession, folder: PackFolder): ImageBitmap? =
    session.folderIcon(folder.path)
