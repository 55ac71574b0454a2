package org.melmevik.polyplus.client.gui.lobbyshell

/** Internal — not part of PolyPlus's stable API. */

internal enum class TagTone { Dark, Accent, Danger }
