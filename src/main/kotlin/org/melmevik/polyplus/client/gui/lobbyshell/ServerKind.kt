/*
 * Row kinds a ServerEntry can take, which also start its key.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

enum class ServerKind { SAVED, UNSAVED, LAN, FEATURED, SPONSORED }
