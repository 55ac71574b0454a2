// Stand-in for Minecraft's server address (host class, not rebuilt): a host and port parsed from
// "host", "host:port" or "[ipv6]:port", 25565 when no port is given.
package net.minecraft.client.multiplayer.resolver

data class ServerAddress(val host: String, val port: Int) {
    override fun toString(): String = "$host:$port"

    companion object {
        const val DEFAULT_PORT = 25565

        private fun parse(text: String): ServerAddress? {
            val trimmed = text.trim()
            if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return null
            val (host, port) = if (trimmed.startsWith("[")) {
                val end = trimmed.indexOf(']')
                if (end < 0) return null
                val rest = trimmed.substring(end + 1)
                trimmed.substring(1, end) to if (rest.isEmpty()) null else rest.removePrefix(":").takeIf { rest.startsWith(":") } ?: return null
            } else {
                val colon = trimmed.lastIndexOf(':')
                if (colon < 0) trimmed to null else trimmed.substring(0, colon) to trimmed.substring(colon + 1)
            }
            if (host.isEmpty()) return null
            val number = if (port == null) DEFAULT_PORT else port.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            return ServerAddress(host, number)
        }

        /** The address in [text]; an unparseable one reads as "server.invalid". */
        @JvmStatic
        fun parseString(text: String): ServerAddress = parse(text) ?: ServerAddress("server.invalid", DEFAULT_PORT)

        /** Legacy (hashed) name of [parseString]. */
        @JvmStatic
        fun m_16211887(text: String): ServerAddress = parseString(text)

        /** Intermediary name of [parseString]. */
        @JvmStatic
        fun method_2950(text: String): ServerAddress = parseString(text)

        @JvmStatic
        fun isValidAddress(text: String): Boolean = parse(text) != null
    }
}
