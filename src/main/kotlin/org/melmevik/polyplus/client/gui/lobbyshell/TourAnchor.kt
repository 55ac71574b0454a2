package org.melmevik.polyplus.client.gui.lobbyshell

/** Internal — not part of PolyPlus's stable API. */

/** Menu regions a tour stop can point at. */
internal enum class TourAnchor { Play, Wardrobe, Social, Tools }
