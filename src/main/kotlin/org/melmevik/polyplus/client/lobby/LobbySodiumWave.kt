/*
 * Splices a lobby wave into Sodium's terrain shaders: patchVertex and patchFragment load GLSL
 * snippets from resources, insert them before main(), and add a call after a per-flavour anchor
 * line. A missing snippet or anchor, or a call to fail, sets broken, which turns active() off from
 * then on. active() is also off while reflection finds an Iris or Vitrail shader pack in use.
 */
package org.melmevik.polyplus.client.lobby

import java.lang.reflect.Method
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

object LobbySodiumWave {


    /**
     * declarations is the prefix of the head snippet's name, fragmentAnchor the text the reveal
     * call follows, and color the variable that call rewrites.
     */
    enum class Flavour(val declarations: String, val fragmentAnchor: String, val color: String) {

        GL("gl", "color *= v_Color;", "color"),
        GL_DIFFUSE("gl", "diffuseColor *= v_Color;", "diffuseColor"),
        PIPELINE("pipeline", "color *= v_Color;", "color"),
        /**
         * This anchor spans two lines, so the call lands after the #endif, outside the conditional
         * block.
         */
        CELERITAS("gl", "diffuseColor.rgb *= m_color.a;\n#endif", "diffuseColor")
    }

    private const val ROOT = "/assets/polyplus/shaders/sodium/"
    private const val MAIN = "void main()"
    private const val MARKER = "polyplus_waveFront"
    private const val VERTEX_ANCHOR = "vec3 position = _vert_position + translation;"
    private const val VERTEX_CALL = "    position = polyplus_lobbyWave(position);"
    private const val LOCATED_VERTEX = "layout(location = 0) out vec4 v_Color;"
    private const val LOCATED_FRAGMENT = "layout(location = 0) in vec4 v_Color;"

    private const val IRIS_API = "net.irisshaders.iris.api.v0.IrisApi"
    private const val VITRAIL_PACKS = "dev.vitrail.render.PackChoice"

    private val snippets = ConcurrentHashMap<String, String>()
    /**
     * Keys of warnings already logged, so each failure or miss is warned about once.
     */
    private val reported: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Volatile so that a set made while patching is seen by active() on any thread.
     */
    @Volatile
    private var broken = false

    /** Iris' shader-pack switch and its call, or null if no Iris. */
    private val irisPack: Pair<Any, Method>? by lazy {
        // Any reflection failure, or a null getInstance result caught by requireNotNull, leaves
        // this null, which counts as no pack.
        runCatching {
            val api = Class.forName(IRIS_API)
            requireNotNull(api.getMethod("getInstance").invoke(null)) to api.getMethod("isShaderPackInUse")
        }.getOrNull()
    }

    /** Vitrail's pack-choice getter, or null if no Vitrail. */
    private val vitrailSession: Method? by lazy {
        runCatching {
            Class.forName(VITRAIL_PACKS).getMethod("session")
        }.getOrNull()
    }

    /** True while the reveal should be shaping Sodium's terrain shaders. */
    @JvmStatic
    fun active(): Boolean = LobbyWaveState.active() && !broken && !packInUse()

    private fun packInUse(): Boolean = irisPackInUse() || vitrailPackInUse()

    private fun irisPackInUse(): Boolean {
        val (api, query) = irisPack ?: return false
        // Only a result equal to true counts; a throwing call counts as no pack.
        return runCatching { query.invoke(api) == true }.getOrDefault(false)
    }

    /** A present Vitrail session counts as a pack in use. */
    private fun vitrailPackInUse(): Boolean {
        val session = vitrailSession ?: return false
        // session is static, hence the null receiver; a present Optional counts as a pack, and any
        // error as none.
        return runCatching { (session.invoke(null) as Optional<*>).isPresent }
            .getOrDefault(false)
    }

    @JvmStatic
    fun seconds(): Float = LobbyWaveState.seconds()

    @JvmStatic
    fun aim(): Float = LobbyWaveState.aim()

    /**
     * Disables the reveal from then on and logs the warning under the key fail/$what only once.
     */
    @JvmStatic
    fun fail(what: String, error: Throwable?) {
        broken = true
        if (reported.add("fail/$what")) LOBBY_LOGGER.warn("Sodium lobby reveal disabled: {}", what, error)
    }

    @JvmStatic
    fun patchVertex(source: String, flavour: Flavour): String? {
        val text = source.replace("\r\n", "\n")
        // Text already carrying the marker is returned as is, without a second splice.
        if (text.contains(MARKER)) return text
        // The located variant is picked only for PIPELINE shaders that declare v_Color at location
        // 0, giving pipeline_vertex_located followed by wave_vertex.
        val located = flavour == Flavour.PIPELINE && text.contains(LOCATED_VERTEX)
        val declarations = declarations(flavour, "vertex", located) ?: return miss(flavour, "vertex snippet")
        return splice(text, declarations, VERTEX_ANCHOR, VERTEX_CALL) ?: miss(flavour, "vertex anchor")
    }

    @JvmStatic
    fun patchFragment(source: String, flavour: Flavour): String? {
        val text = source.replace("\r\n", "\n")
        if (text.contains(MARKER)) return text
        val located = flavour == Flavour.PIPELINE && text.contains(LOCATED_FRAGMENT)
        val declarations = declarations(flavour, "fragment", located) ?: return miss(flavour, "fragment snippet")
        val call = "    ${flavour.color} = polyplus_lobbyReveal(${flavour.color});"
        return splice(text, declarations, flavour.fragmentAnchor, call) ?: miss(flavour, "fragment anchor")
    }

    private fun declarations(flavour: Flavour, stage: String, located: Boolean): String? {
        val head = snippet(flavour.declarations + "_" + stage + if (located) "_located" else "") ?: return null
        val body = snippet("wave_$stage") ?: return null
        return head + body
    }

    /**
     * Inserts declarations before the shader's main() and the call after the anchor's line.  The anchor
     * has to appear exactly once, after main().
     */
    private fun splice(text: String, declarations: String, anchor: String, call: String): String? {
        val at = text.indexOf(anchor)
        val main = text.indexOf(MAIN)
        // A missing anchor, or a second occurrence after the first, rejects the splice.
        if (at < 0 || text.indexOf(anchor, at + anchor.length) >= 0) return null
        if (main < 0 || main > at) return null
        // The call goes after the whole anchor line; if no newline follows it, the call is
        // appended at the very end.
        val newline = text.indexOf('\n', at + anchor.length)
        val lineEnd = if (newline >= 0) newline else text.length
        val out = StringBuilder(text.length + declarations.length + call.length + 2)
        out.append(text, 0, main).append(declarations).append('\n')
        // The newline at lineEnd is copied after the call, so the following lines stay intact.
        out.append(text, main, lineEnd).append('\n').append(call)
        out.append(text, lineEnd, text.length)
        return out.toString()
    }

    private fun snippet(name: String): String? {
        snippets[name]?.let { return it }
        // Only loaded snippets are cached; a missing resource returns null and is looked up again
        // on the next call.
        val stream = LobbySodiumWave::class.java.getResourceAsStream("$ROOT$name.glsl") ?: return null
        return stream.use { it.readBytes().decodeToString().replace("\r\n", "\n") }.also { snippets[name] = it }
    }

    private fun miss(flavour: Flavour, what: String): String? {
        // Returns null after disabling the reveal; the warning is logged once for each flavour and
        // what.
        broken = true
        if (reported.add("$flavour/$what")) {
            LOBBY_LOGGER.warn("Sodium {} {} not found, lobby reveal uses Sodium's own program", flavour, what)
        }
        return null
    }
}
