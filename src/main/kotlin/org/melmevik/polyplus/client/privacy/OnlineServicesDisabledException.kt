package org.melmevik.polyplus.client.privacy

/** A call to the backend refused on this machine, because the player has not allowed online services. */
class OnlineServicesDisabledException : IllegalStateException("Online services are turned off")
