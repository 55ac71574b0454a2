package org.melmevik.polyplus.client.gui.lobbyshell

/** Move a server into another folder. */
internal class MoveFolderPrompt(val entry: ServerEntry) : FolderPrompt
