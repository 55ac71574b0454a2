package org.melmevik.polyplus.client.emoji

import com.google.gson.JsonParser
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
import net.minecraft.network.chat.contents.PlainTextContents
import org.apache.logging.log4j.LogManager

/**
 * The emoji the client knows, each by its `:shortcode:` and its glyph, read from
 * assets/polyplus/emoji/emoji.json. Chat carries shortcodes; the viewer sees the glyphs.
 */
object EmojiRegistry {
    private val LOGGER = LogManager.getLogger("PolyPlus/Emoji")

    private const val TABLE = "/assets/polyplus/emoji/emoji.json"

    /** A word between colons; a shortcode the table lacks stays as typed. */
    private val SHORTCODE = Regex(":([a-z0-9_+-]+):")

    class EmojiEntry(val shortcode: String, val glyph: String)

    val entries: List<EmojiEntry> by lazy {
        runCatching {
            val stream = EmojiRegistry::class.java.getResourceAsStream(TABLE) ?: error("$TABLE is missing")
            stream.reader().use { JsonParser.parseReader(it).asJsonArray }.map {
                val entry = it.asJsonObject
                EmojiEntry(entry["shortcode"].asString, entry["glyph"].asString)
            }
        }.onFailure { LOGGER.warn("Could not read the emoji table", it) }.getOrDefault(emptyList())
    }

    private val byShortcode by lazy { entries.associateBy { it.shortcode } }

    private val byGlyph by lazy { entries.associateBy { it.glyph } }

    /** Any known glyph, longest first so a glyph isn't cut by a shorter one inside it. */
    private val GLYPH by lazy {
        Regex(entries.map { it.glyph }.filter { it.isNotEmpty() }.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) })
    }

    /** A run of a message: plain text, or one known emoji glyph. */
    sealed interface Segment {
        data class Text(val text: String) : Segment
        data class Emoji(val glyph: String) : Segment
    }

    /** Whether emoji are shown as images: only with the emoji table read. */
    fun enabled(): Boolean = entries.isNotEmpty()

    /** [message] split into plain runs and the known emoji between them (a glyph, or a known `:shortcode:` as its glyph), in order. */
    fun segments(message: String): List<Segment> {
        val text = glyphs(message)
        if (!enabled()) return listOf(Segment.Text(text))
        val out = mutableListOf<Segment>()
        var at = 0
        for (match in GLYPH.findAll(text)) {
            if (match.range.first > at) out += Segment.Text(text.substring(at, match.range.first))
            out += Segment.Emoji(match.value)
            at = match.range.last + 1
        }
        if (at < text.length || out.isEmpty()) out += Segment.Text(text.substring(at))
        return out
    }

    /** [text] with each known glyph written back as its `:shortcode:`, as chat carries them. */
    @JvmStatic
    fun toShortcodes(text: String): String =
        if (!enabled()) text else GLYPH.replace(text) { match -> ":${byGlyph.getValue(match.value).shortcode}:" }

    /** The commands whose arguments are a chat message (to a player, a team, or everyone). */
    private val CHAT_COMMANDS = setOf("msg", "tell", "w", "me", "say", "r", "teammsg", "tm")

    /**
     * A typed command (`/msg Steve hi 😄`) as chat carries it: a chat command's text with its glyphs
     * as shortcodes; any other command stays as typed, its arguments being no chat.
     */
    @JvmStatic
    fun commandToShortcodes(command: String): String {
        val name = command.removePrefix("/").substringBefore(' ')
        return if (name.lowercase() in CHAT_COMMANDS) "/$name" + toShortcodes(command.removePrefix("/$name")) else command
    }

    /** The position of [glyph] in the table, or -1. */
    fun indexOf(glyph: String): Int = entries.indexOfFirst { it.glyph == glyph }

    /** The text with each known `:shortcode:` as its glyph. */
    fun glyphs(text: String): String =
        SHORTCODE.replace(text) { match -> byShortcode[match.groupValues[1]]?.glyph ?: match.value }

    /**
     * A chat message as the viewer reads it: the literal text of the component and of its siblings
     * with shortcodes as glyphs, the rest as it was. Text that is no component is left alone.
     */
    @JvmStatic
    fun transformForViewer(text: FormattedText): FormattedText = if (text is Component) transform(text) else text

    /** 1.8.9's chat form of [transformForViewer]: the message before it is wrapped into chat lines. */
    @JvmStatic
    fun transformLegacy(text: Component): Component = transform(text)

    private fun transform(text: Component): Component {
        val contents = text.contents
        val copy = (if (contents is PlainTextContents) Component.literal(glyphs(contents.text)) else text.plainCopy()).setStyle(text.style)
        text.getSiblings().forEach { copy.append(transform(it)) }
        return copy
    }
}
