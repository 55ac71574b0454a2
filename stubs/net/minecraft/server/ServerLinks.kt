// Stand-in for Minecraft's server links (host record, not rebuilt): the links a server offers its players.
package net.minecraft.server

class ServerLinks(val entries: List<Pair<String, java.net.URI>>) {
    companion object {
        @JvmField val EMPTY = ServerLinks(emptyList())
    }
}
