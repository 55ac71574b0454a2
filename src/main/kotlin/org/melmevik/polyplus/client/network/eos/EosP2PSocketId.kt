package org.melmevik.polyplus.client.network.eos

/** One EOS peer-to-peer socket name; party voice and scene transfer each use their own. */
data class EosP2PSocketId(val name: String)
