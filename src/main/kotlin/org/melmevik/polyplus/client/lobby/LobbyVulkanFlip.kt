/*
 * Inserts macros that make texture and textureLod sample at 1.0 minus v, after the last #version
 * or #extension line. Only fragment shaders under post/lobby in the polyplus namespace are
 * changed, and only when Mods.vulkanMod is set.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.compat.Mods
import kotlin.text.Regex
import kotlin.text.RegexOption

object LobbyVulkanFlip {
    private const val NAMESPACE = "polyplus"
    private const val PREFIX = "post/lobby"

    @JvmStatic
    fun patch(namespace: String, path: String, fragment: Boolean, source: String?): String? {
        if (source == null || !fragment || !Mods.vulkanMod
            || namespace != NAMESPACE || !path.startsWith(PREFIX)) return source
        // A source with no such header line is returned unchanged; range.last is that line's final
        // character, before its newline.
        val header = HEADER.findAll(source).lastOrNull() ?: return source
        val end = header.range.last
        return source.substring(0, end + 1) + FLIP + source.substring(end + 1)
    }

    private val HEADER = Regex("^[ \t]*#(version|extension)\\b.*$", RegexOption.MULTILINE)

    private const val FLIP =
        "\n#define texture(s, uv) texture(s, vec2((uv).x, 1.0 - (uv).y))\n" +
            "#define textureLod(s, uv, lod) textureLod(s, vec2((uv).x, 1.0 - (uv).y), lod)\n"
}
