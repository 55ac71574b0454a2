package org.melmevik.polyplus.client.lobby.shader

import java.util.concurrent.ConcurrentHashMap

/**
 * Patches a shader pack's vertex and fragment stages to take part in the lobby reveal wave, passed in through
 * [UNIFORM] and on to the fragment stage through [VARYING].
 *
 * Patched programs are cached by the pack sources they came from.
 */
object LobbyRevealGlsl {

    const val UNIFORM = "polyplus_LobbyWave"
    const val VARYING = "polyplus_waveFront"

    /** From this `#version` on, a stage without a profile counts as core. */
    private const val FIRST_CORE_VERSION = 150

    /** From this `#version` on, `in` and `out` take the place of `varying`. */
    private const val FIRST_IN_OUT_VERSION = 130

    /**
     * How far back a `vec3` is looked for, so that the declaration of `vaPosition` is left alone and only its uses
     * are replaced.
     */
    private const val LOOK_BEHIND = 32

    /**
     * The rewritten stages of a pack.
     *
     * [rise] is whether the vertex stage was patched, [discard] whether the fragment stage was patched as well.
     *
     * [miss] is why the program was left unpatched, or null if it was patched.
     */
    class Plan(
        val vertex: String?,
        val fragment: String?,
        val rise: Boolean,
        val discard: Boolean,
        val miss: String?,
    ) {
        val hit: Boolean get() = miss == null
    }

    private data class Key(
        val vertex: String?,
        val geometry: String?,
        val tessControl: String?,
        val tessEval: String?,
        val fragment: String?,
    )

    private class Edit(val start: Int, val end: Int, val text: String)

    /** A stage and every piece of it the patcher has to locate. */
    private class Source(val text: String) {

        /** [text] with every comment blanked out, so a pattern can only ever match code. */
        val masked: String = mask(text)

        val version: Int? = VERSION.find(masked)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * The profile group matches empty when absent, and takeIf turns that into null. For
         * example, `#version 330` is core, while `#version 150 compatibility` and `#version 120`
         * are not.
         */
        private val profile = VERSION.find(masked)?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }

        /** Whether the stage is a core profile, where the legacy built-ins are gone. */
        val core: Boolean =
            version != null && (profile == "core" || (profile == null && version >= FIRST_CORE_VERSION))

        /**
         * A missing version counts as 0. For example, 120 gives `varying`, and 130 gives `out`.
         */
        val varyingOut: String get() = if ((version ?: 0) < FIRST_IN_OUT_VERSION) "varying" else "out"

        val varyingIn: String get() = if ((version ?: 0) < FIRST_IN_OUT_VERSION) "varying" else "in"

        /**
         * The offset just past the last top-level `#version` or `#extension` line, where declarations can go, or
         * `-1` if there is no such place.
         *
         * Such a directive inside a conditional moves the offset past the `#endif` that closes it; if that never
         * comes, the result is `-1`.
         */
        fun header(): Int {
            var at = 0
            var after = -1
            var depth = 0
            var pending = false
            while (at < masked.length) {
                // A line runs on past a newline escaped with a trailing backslash.
                var end = at
                do {
                    val newline = masked.indexOf('\n', end)
                    end = if (newline < 0) masked.length else newline + 1
                    // Reaching the end stops the loop, so a last line without a newline is still
                    // read once.
                    if (end >= masked.length) break
                } while (masked.substring(at, end).trimEnd('\n', '\r').endsWith('\\'))
                val line = masked.substring(at, end)
                at = end

                val directive = DIRECTIVE.find(line)?.groupValues?.get(1)
                if (directive != null) {
                    when (directive) {
                        "if", "ifdef", "ifndef" -> depth++
                        "endif" -> {
                            // A stray `#endif` at depth zero is ignored.
                            if (depth > 0) depth--
                            if (depth == 0 && pending) {
                                after = end
                                pending = false
                            }
                        }
                        "version", "extension" -> {
                            // Inside a conditional, the position is taken only at the `#endif`
                            // that brings the depth back to zero.
                            if (depth == 0) after = end else pending = true
                        }
                        else -> {}
                    }
                    continue
                }

                // Plain code ends the header.
                if (line.isNotBlank()) break
            }
            // A conditional directive whose `#endif` never comes leaves no safe insertion point.
            return if (pending) -1 else after
        }

        /**
         * The offset just past the opening brace of the only `void main`.
         *
         * A comment naming another one would not deceive the search, and a file carrying two would have no
         * right to either.
         */
        fun mainBody(): Int? = MAIN.findAll(masked).singleOrNull()?.let { it.range.last + 1 }
    }

    private val plans: MutableMap<Key, Plan> = lru()

    /** The pack source behind every patched one, so a patched source handed back in maps to the same key. */
    private val origins: MutableMap<String, String> = lru()

    /** A `#version` line and its optional profile. */
    private val VERSION = Regex("^[ \\t]*#[ \\t]*version[ \\t]+(\\d+)(?:[ \\t]+(\\w+))?", RegexOption.MULTILINE)

    /** The name of a preprocessor directive. */
    private val DIRECTIVE = Regex("^[ \\t]*#[ \\t]*(\\w*)")
    /**
     * Accepts both `main()` and `main(void)`.
     */
    private val MAIN = Regex("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{")
    private val GL_VERTEX = Regex("\\bgl_Vertex\\b")
    private val FTRANSFORM = Regex("\\bftransform\\s*\\(\\s*\\)")
    private val VA_POSITION = Regex("\\bvaPosition\\b")
    private val VEC3_BEFORE = Regex("\\bvec3\\s*$")
    private val CHUNK_OFFSET = Regex("\\buniform\\s+(?:(?:highp|mediump|lowp)\\s+)?vec3\\s+chunkOffset\\s*;")

    @JvmStatic
    fun plan(
        vertex: String?,
        geometry: String?,
        tessControl: String?,
        tessEval: String?,
        fragment: String?,
    ): Plan {
        // Patched sources are first mapped back to the pack source, so output handed back in finds
        // the cached plan instead of being patched a second time.
        val key = Key(origin(vertex), geometry, tessControl, tessEval, origin(fragment))
        // The lock is not held across compute, so two callers can compute the same key and the
        // later store wins.
        synchronized(plans) { plans[key] }?.let { return it }

        val plan = compute(key)
        synchronized(plans) { plans[key] = plan }

        synchronized(origins) {
            // An unpatched plan hands back the very same string, so the identity check keeps a
            // source from being recorded as its own origin.
            if (plan.vertex != null && key.vertex != null && plan.vertex !== key.vertex) {
                origins[plan.vertex] = key.vertex
            }

            if (plan.fragment != null && key.fragment != null && plan.fragment !== key.fragment) {
                origins[plan.fragment] = key.fragment
            }
        }
        return plan
    }

    /** The pack source a patched one came from, or the source itself. */
    private fun origin(source: String?): String? = source?.let { synchronized(origins) { origins[it] } ?: it }

    /**
     * Patches the vertex stage, and the fragment stage as well when no geometry or tessellation stage sits between
     * them. A program that cannot be patched comes back unchanged, with the reason in [Plan.miss].
     */
    private fun compute(key: Key): Plan {
        val staged = key.geometry != null || key.tessControl != null || key.tessEval != null
        val vertex = key.vertex?.let(::Source)
        val fragment = key.fragment?.let(::Source)

        val cause = when {
            vertex == null -> "no vertex stage"
            fragment == null -> "no fragment stage"
            vertex.version == null -> "vertex has no #version"
            // With a stage in between, the fragment stage is not patched, so its version does not
            // matter.
            !staged && fragment.version == null -> "fragment has no #version"
            else -> null
        }
        // cause is already set whenever either stage is null; the null checks only let the
        // compiler treat both as non-null below.
        if (cause != null || vertex == null || fragment == null) {
            return miss(key, cause ?: "no source")
        }

        val risen = patchVertex(vertex, varying = !staged)
            ?: return miss(key, vertexMiss(vertex))

        // The in-between stage would have to carry the varying, so none is declared and the
        // fragment stage stays as it came.
        if (staged) return Plan(risen, key.fragment, rise = true, discard = false, miss = null)

        val quenched = patchFragment(fragment)
            ?: return miss(key, "fragment main() not found")

        return Plan(risen, quenched, rise = true, discard = true, miss = null)
    }

    /** Which part the vertex patch failed to find. */
    private fun vertexMiss(vertex: Source): String = when {
        vertex.mainBody() == null -> "vertex main() not found"
        vertex.header() < 0 -> "vertex header not found"
        vertex.core -> "core vertex has no vaPosition"
        else -> "vertex has no gl_Vertex or ftransform()"
    }

    private fun miss(key: Key, reason: String) =
        Plan(key.vertex, key.fragment, rise = false, discard = false, miss = reason)

    /**
     * Puts the declarations after the header and the wave and vertex snippets at the end of the stage, or returns
     * null if any part is missing.
     *
     * @param varying also declares [VARYING] and sets it at the start of `main`.
     */
    private fun patchVertex(source: Source, varying: Boolean): String? {
        val header = source.header()
        if (header < 0) return null

        val main = source.mainBody() ?: return null

        val edits = if (source.core) coreEdits(source) else compatEdits(source)
        // No position use means nothing to route through the wave, so vertexMiss reports the
        // reason.
        if (edits.isEmpty()) return null

        val wave = snippet("wave") ?: return null
        val body = snippet(if (source.core) "vertex_core" else "vertex_compat") ?: return null

        val position = if (source.core) "vaPosition + chunkOffset" else "gl_Vertex.xyz"

        val declarations = buildString {
            append("uniform vec4 $UNIFORM;\n")
            // A core position adds chunkOffset, so it is declared if the stage does not.
            if (source.core && !CHUNK_OFFSET.containsMatchIn(source.masked)) {
                append("uniform vec3 chunkOffset;\n")
            }
            if (varying) append("${source.varyingOut} float $VARYING;\n")
            append("float polyplus_front(vec3 polyplus_position);\n")
            append(if (source.core) "vec3 polyplus_vaPosition();\n" else "vec4 polyplus_vertex();\n")
        }

        // The prototypes at the header let `main` call functions whose bodies are appended at the
        // end of the stage.
        edits.add(Edit(header, header, declarations))
        // This text is not scanned for vaPosition or gl_Vertex, so it reads the raw position
        // rather than the patched one.
        if (varying) edits.add(Edit(main, main, "\n    $VARYING = polyplus_front($position);"))
        edits.add(Edit(source.text.length, source.text.length, "\n$wave\n$body"))

        return apply(source.text, edits)
    }

    /** Routes `ftransform()` and `gl_Vertex` through `polyplus_vertex()`. */
    private fun compatEdits(source: Source): MutableList<Edit> =
        FTRANSFORM.findAll(source.masked).mapTo(mutableListOf()) {
            // Matches come from the masked text but edit the original text; masking keeps every
            // offset in place.
            Edit(it.range.first, it.range.last + 1, "(gl_ModelViewProjectionMatrix * polyplus_vertex())")
        }.apply {
            GL_VERTEX.findAll(source.masked).mapTo(this) {
                Edit(it.range.first, it.range.last + 1, "polyplus_vertex()")
            }
        }

    private fun coreEdits(source: Source): MutableList<Edit> =
        VA_POSITION.findAll(source.masked).filterNot { field ->
            val lead = source.masked.substring((field.range.first - LOOK_BEHIND).coerceAtLeast(0), field.range.first)
            VEC3_BEFORE.containsMatchIn(lead)
        }.mapTo(mutableListOf()) { Edit(it.range.first, it.range.last + 1, "polyplus_vaPosition()") }

    private fun patchFragment(source: Source): String? {
        val header = source.header()
        if (header < 0) return null
        val main = source.mainBody() ?: return null

        val edits = listOf(
            Edit(header, header, "${source.varyingIn} float $VARYING;\n"),
            Edit(main, main, "\n    if ($VARYING <= 0.0) discard;"),
        )

        return apply(source.text, edits)
    }

    private fun apply(text: String, edits: List<Edit>): String {
        // Edits must not overlap, and offsets refer to the unpatched text. An insertion sorts
        // ahead of a replacement that starts at the same offset, and the stable sort keeps inserts
        // at one offset in the order they were added.
        val sorted = edits.sortedWith(compareBy<Edit> { it.start }.thenBy { it.end })
        val out = StringBuilder(text.length + sorted.sumOf { it.text.length })

        var cursor = 0
        for (edit in sorted) {
            out.append(text, cursor, edit.start).append(edit.text)
            cursor = edit.end
        }
        out.append(text, cursor, text.length)
        return out.toString()
    }

    /** Blanks every comment out with spaces, keeping newlines so that offsets and lines still line up. */
    private fun mask(text: String): String {
        val out = text.toCharArray()
        var i = 0
        while (i < out.size) {
            i = when {
                text.startsWith("//", i) -> blank(out, i, text.indexOf('\n', i).let { if (it < 0) out.size else it })
                text.startsWith("/*", i) -> blank(out, i, (text.indexOf("*/", i + 2).let { if (it < 0) out.size else it + 2 }))
                else -> i + 1
            }
        }

        return String(out)
    }

    private fun blank(out: CharArray, from: Int, to: Int): Int {
        // Keeping newlines preserves the lines that header() and the MULTILINE version pattern
        // rely on.
        for (i in from until to) if (out[i] != '\n') out[i] = ' '
        return to
    }

    private val snippets = ConcurrentHashMap<String, String>()

    private fun snippet(name: String): String? {
        // A missing resource is not cached and is looked up again on every call.
        snippets[name]?.let { return it }
        val text = LobbyRevealGlsl::class.java
            .getResourceAsStream("$ROOT$name.glsl")
            ?.use { it.readBytes().decodeToString() }
            ?.replace("\r\n", "\n")
            ?: return null
        snippets[name] = text
        return text
    }

    /** Bounds the caches; the least recently used entries go first. */
    private const val CACHE_SIZE = 256

    private fun <K, V> lru(): MutableMap<K, V> =
        object : LinkedHashMap<K, V>(CACHE_SIZE, 0.75f, true) {
            // The eldest entry is dropped once the map exceeds 256 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>) = size > CACHE_SIZE
        }

    private const val ROOT = "/assets/polyplus/shaders/iris/"
}
