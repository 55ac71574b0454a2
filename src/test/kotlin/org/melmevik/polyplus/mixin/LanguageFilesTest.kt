/*
 * Checks the language-loading mixins by calling their private static handlers through reflection,
 * with Operation lambdas that forward to the real Language.loadFromJson. One test also reloads the
 * game's language manager against an in-memory ResourceManager, and another queries the
 * vanilla-only lookup after a full pack reload. The Language instance is global, so the reload
 * test puts the previous one back in finally. The ThreadLocal collector is likewise cleared in
 * finally.
 */
package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.io.InputStream
import java.nio.file.Path
import java.util.Optional
import java.util.function.BiConsumer
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.PackLocationInfo
import net.minecraft.server.packs.PathPackResources
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.server.packs.resources.Resource
import net.minecraft.server.packs.resources.ResourceManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.pausescreen.PauseText
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.privacy.UnblockedTranslationsAccess
import org.melmevik.polyplus.mixin.client.MixinClientLanguage
import org.melmevik.polyplus.mixin.client.MixinClientLanguageServerPacks
import org.slf4j.LoggerFactory

/**
 * Language files of the packs: a malformed one is skipped; the client packs' translations are kept apart. The started
 * game's own language file is the vanilla pack's, whose words the sign and anvil editors tell from a mod's.
 */
class LanguageFilesTest {
    @Test
    fun `a malformed language file is skipped and the packs after it still load`() {
        // The handler logs through this static field, so a real logger is set before it can report
        // the skipped file.
        MixinClientLanguage::class.java.getDeclaredField("field_5332").apply { isAccessible = true }
            .set(null, LoggerFactory.getLogger("ClientLanguage"))
        // Found by name and made accessible because the mixin declares it private; invoke with a
        // null receiver relies on it being static.
        val handler = MixinClientLanguage::class.java.declaredMethods.first { it.name == "polyplus\$skipMalformedFile" }
            .apply { isAccessible = true }
        // Hands the handler's arguments to the real parser: args[0] is the stream and args[1] the
        // sink that takes each key and value.
        val loadFromJson = Operation<Void> { args ->
            @Suppress("UNCHECKED_CAST")
            Language.loadFromJson(args[0] as InputStream, args[1] as BiConsumer<String, String>)
            null
        }
        // The packs are read in this order, and the middle one stops inside an open object, so
        // parsing it throws.
        val packs = listOf("vanilla" to """{"menu.quit":"Quit"}""", "broken" to """{"menu.play": """, "extra" to """{"menu.quit":"Leave"}""")
        val translations = HashMap<String, String>()
        // ClientLanguage.appendFrom's call of Language.loadFromJson for each pack, as the mixin wraps it.
        for ((pack, text) in packs) {
            // Each Resource builds a new stream from the text every time it is opened.
            val resource = Resource(pack) { text.byteInputStream() }
            // The handler's parameters in order: the stream, the sink, the wrapped call, the
            // language code and the resource being read.
            resource.open().use { handler.invoke(null, it, BiConsumer(translations::put), loadFromJson, "en_us", resource) }
        }
        // Only menu.quit remains, with the last pack's value: Leave replaced Quit, so the pack
        // after the broken one still loaded, and none of the broken pack's entries got in.
        assertEquals(mapOf("menu.quit" to "Leave"), translations)
    }

    /**
     * The tests build packs with BUILT_IN, DEFAULT, SERVER and WORLD sources, and the mixins tell
     * client packs from server and world packs by that source.
     */
    private fun pack(id: String, source: PackSource) = PathPackResources(Path.of(id), PackLocationInfo(id, Component.literal(id), source, Optional.empty<Any>()))

    @Test
    fun `the game's language load skips a malformed file and the pause screen reads the client packs' texts`() {
        // Keyed by namespace; the mod namespace has a default pack and then a server pack, and
        // both define mod.joined.
        val files = mapOf(
            "minecraft" to listOf(pack("vanilla", PackSource.BUILT_IN) to """{"menu.quit":"Quit"}"""),
            "broken" to listOf(pack("broken", PackSource.DEFAULT) to """{"menu.play": """),
            "mod" to listOf(pack("mod", PackSource.DEFAULT) to """{"mod.joined":"Joined %s"}""", pack("server", PackSource.SERVER) to """{"mod.joined":"Server: %s"}"""),
        )
        val packs = object : ResourceManager {
            // A single lookup answers with the last resource of the stack, which is the top-most
            // pack.
            override fun getResource(id: Identifier) = Optional.ofNullable(getResourceStack(id).lastOrNull())
            // Any identifier in a namespace gets that namespace's whole list whatever its path,
            // and an unknown namespace gets an empty stack.
            override fun getResourceStack(id: Identifier) = files[id.namespace].orEmpty().map { (pack, text) -> Resource(pack) { text.byteInputStream() } }
            override fun getNamespaces() = files.keys
        }
        // The reload replaces the global Language, so the current one is kept here for the finally
        // block.
        val game = Language.getInstance()
        try {
            client().languageManager.onResourceManagerReload(packs)
            assertEquals("Quit", Language.getInstance().getOrDefault("menu.quit"))
            // PauseText resolves with the client pack's Joined %s, not the server pack's Server:
            // %s, even though the server pack comes last.
            assertEquals("Joined Alice", PauseText.of(Component.translatable("mod.joined", Component.literal("Alice"))))
        } finally {
            Language.inject(game)
        }
    }

    @Test
    fun `translations from server and world packs are kept apart from the client packs' ones`() {
        // The mixin's private static ThreadLocal holds the map that the client packs' translations
        // go into during a load.
        @Suppress("UNCHECKED_CAST")
        val collecting = MixinClientLanguageServerPacks::class.java.getDeclaredField("polyplus\$loadingClient")
            .apply { isAccessible = true }.get(null) as ThreadLocal<Map<String, String>>
        // This handler takes no language code, unlike the skipMalformedFile one.
        val handler = MixinClientLanguageServerPacks::class.java.declaredMethods.first { it.name == "polyplus\$trackClientTranslations" }
            .apply { isAccessible = true }
        val loadFromJson = Operation<Void> { args ->
            @Suppress("UNCHECKED_CAST")
            Language.loadFromJson(args[0] as InputStream, args[1] as BiConsumer<String, String>)
            null
        }
        // The server pack and the world pack each override one key of the built-in pack.
        val packs = listOf(
            pack("vanilla", PackSource.BUILT_IN) to """{"menu.quit":"Quit","menu.play":"Play"}""",
            pack("server", PackSource.SERVER) to """{"menu.quit":"Leave the server"}""",
            pack("world", PackSource.WORLD) to """{"menu.play":"Play the map"}""",
        )
        val client = HashMap<String, String>()
        val all = HashMap<String, String>()
        // ClientLanguage.loadFrom publishes the collector; appendFrom's loadFromJson call runs for each pack.
        collecting.set(client)
        try {
            for ((source, text) in packs) {
                val resource = Resource(source) { text.byteInputStream() }
                resource.open().use { handler.invoke(null, it, BiConsumer(all::put), loadFromJson, resource) }
            }
        } finally {
            // Removed in finally so that the collector does not stay attached to this thread for
            // later loads.
            collecting.remove()
        }
        // all keeps the last value written for each key.
        assertEquals(mapOf("menu.quit" to "Leave the server", "menu.play" to "Play the map"), all)
        // client keeps the built-in values, because the SERVER and WORLD packs' entries are not
        // copied into it.
        assertEquals(mapOf("menu.quit" to "Quit", "menu.play" to "Play"), client)
    }

    @Test
    fun `the started game's own words are the vanilla pack's and a mod's are not`() {
        // Runs a full resource reload first, so the instance checked below is the game's own load
        // with the mixins applied.
        client().reloadResourcePacks()
        // The cast relies on a mixin that makes the game's Language implement
        // UnblockedTranslationsAccess.
        val language = Language.getInstance() as UnblockedTranslationsAccess
        assertEquals("Prompt", language.`polyplus$unblockedTranslation`("manageServer.resourcePack.prompt"))
        // gamesocial.join is not a vanilla key, so the lookup returns null for it.
        assertNull(language.`polyplus$unblockedTranslation`("gamesocial.join"))
    }
}
