/*
 * A marker FolderPrompt that carries only the name of the folder being renamed.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal class RenameFolderPrompt(val folder: String) : FolderPrompt
