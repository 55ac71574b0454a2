// The title of a Play together destination (the social inbox's Play together card), declared in no
// part: the server or world by name, as the kind it is.
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.network.http.responses.PlayDestinationKind

fun destinationLabel(kind: PlayDestinationKind, name: String): String = when (kind) {
    PlayDestinationKind.Server -> "Server: $name"
    PlayDestinationKind.World -> "World: $name"
    PlayDestinationKind.Unknown -> name
}
