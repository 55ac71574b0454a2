// Whether a singleplayer world may be hosted for friends (the Singleplayer page's Host action), declared
// in no part: hosting goes through peer-to-peer, so it needs Epic Online Services on this machine.
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.network.eos.EosNativeSupport

fun hostWorldAllowed(): Boolean = EosNativeSupport.unsupportedReason == null
