/*
 * a folder prompt that carries one server entry.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal class MoveFolderPrompt(val entry: ServerEntry) : FolderPrompt
