package org.melmevik.polyplus.client.gui.lobbyshell

/** A failed realms fetch, carrying its [status] code. */
internal class RealmsFailure(val status: Int, cause: Throwable?) : Exception(cause)
