package org.melmevik.polyplus.client.gui.lobbyshell

/** A pending prompt over a folder: delete, move or rename. */
sealed interface FolderPrompt
