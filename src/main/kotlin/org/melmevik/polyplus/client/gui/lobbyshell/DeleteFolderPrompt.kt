package org.melmevik.polyplus.client.gui.lobbyshell

/** Confirming the deletion of [folder]. */
class DeleteFolderPrompt(val folder: String) : FolderPrompt
