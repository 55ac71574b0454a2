/*
 * Checks that the privacy mixins keep a mod's translation keys unresolved in a sign editor and in
 * an anvil's name field. loadLanguage passes each pack's JSON through the mixin's recording
 * handler, which gets the pack's Resource beside the parsed entries. It then installs a Language
 * that answers normal lookups from the merged table and unblocked lookups from the mixin. Language
 * is global, so AfterEach restores the instance read when the test class was constructed.
 */
package org.melmevik.polyplus.mixin.client

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.io.InputStream
import java.util.function.BiConsumer
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen
import net.minecraft.client.resources.language.ClientLanguage
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.resources.Resource
import net.minecraft.world.level.block.entity.SignBlockEntity
import net.minecraft.world.level.block.entity.SignText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.privacy.UnblockedTranslationsAccess
import org.melmevik.polyplus.mixin.client.privacy.MixinAbstractSignEditScreen
import org.melmevik.polyplus.mixin.client.privacy.MixinAnvilScreen
import org.melmevik.polyplus.mixin.client.privacy.MixinClientLanguageUnblocked

class TranslationPrivacyTest {
    /**
     * The game's own pack and a mod's: the sign test expects keys from the first to resolve and
     * keys from the second to stay keys.
     */
    private val packs = listOf(
        "vanilla" to """{"block.minecraft.stone":"Stone","item.minecraft.diamond":"Diamond"}""",
        "mod_sodium" to """{"sodium.options.title":"Sodium Options"}""",
    )

    /** The game's language as loaded, with the unblocked table the mixin keeps beside it. */
    private class MergedLanguage(storage: Map<String, String>, private val mixin: MixinClientLanguageUnblocked) :
        Language(), UnblockedTranslationsAccess {
        private val table = ClientLanguage(storage)
        override fun getOrDefault(key: String, defaultValue: String): String = table.getOrDefault(key, defaultValue)
        override fun `polyplus$unblockedTranslation`(key: String): String? = mixin.`polyplus$unblockedTranslation`(key)
    }

    private fun loadLanguage() {
        // Invoked with a null receiver below, so the handler is static.
        val record = MixinClientLanguageUnblocked::class.java.declaredMethods.first { it.name == "polyplus\$recordUnblocked" }
            .apply { isAccessible = true }
        // Stands for the original loadFromJson call that the handler wraps; it returns null as its
        // Void result.
        val parse = Operation<Void> { args ->
            @Suppress("UNCHECKED_CAST")
            Language.loadFromJson(args[0] as InputStream, args[1] as BiConsumer<String, String>)
            null
        }
        val storage = HashMap<String, String>()
        for ((pack, text) in packs) {
            val resource = Resource(pack) { text.byteInputStream() }
            // The arguments are the opened stream, a consumer that fills storage, the original
            // parse and the resource naming the pack; use closes the stream.
            resource.open().use { record.invoke(null, it, BiConsumer(storage::put), parse, resource) }
        }
        Language.inject(MergedLanguage(storage, MixinClientLanguageUnblocked()))
    }

    /**
     * Read when JUnit builds the test instance, before any test injects its own language.
     */
    private val gameLanguage = Language.getInstance()

    @AfterEach
    fun forgetLanguage() = Language.inject(gameLanguage)

    @Test
    fun `a sign editor shows a mod's translation key as the key and the game's own keys translated`() {
        loadLanguage()
        val line = Component.literal("Settings: ").append(Component.translatable("sodium.options.title"))
        val lines = arrayOf<Component>(line, Component.translatable("block.minecraft.stone"), Component.literal("hi"), Component.literal(""))
        val sign = SignBlockEntity(SignText(lines), SignText(lines))
        val screen = AbstractSignEditScreen(sign, true, false, Component.literal("Edit sign"))
        // Without the mixin, the screen resolves every key.
        assertEquals("Settings: Sodium Options", screen.messages[0])

        // The merged screen: the mixin's field is the screen's field, its handler runs at the constructor's end.
        val merged = MixinAbstractSignEditScreen::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val field = MixinAbstractSignEditScreen::class.java.getDeclaredField("field_40425").apply { isAccessible = true }
        // The mixin's field gets the screen's own messages array, so the handler's rewrites show
        // up in screen.messages.
        field.set(merged, screen.messages)
        MixinAbstractSignEditScreen::class.java.declaredMethods.first { it.name == "polyplus\$dontResolveSignText" }
            .apply { isAccessible = true }.invoke(merged, sign, true, false, screen.title, null)
        // The literal prefix stays, the mod's key shows raw, the game's stone key resolves and the
        // literal lines pass through.
        assertEquals(listOf("Settings: sodium.options.title", "Stone", "hi", ""), screen.messages.toList())
    }

    @Test
    fun `an anvil's name field gets the unresolved name, and every key stays a key without an unblocked table`() {
        // A ClientLanguage on its own, with no unblocked table, even though it can translate this
        // key.
        Language.inject(ClientLanguage(mapOf("item.sodium.gem" to "Sodium Gem")))
        val handler = MixinAnvilScreen::class.java.declaredMethods.first { it.name == "polyplus\$dontResolveItemName" }
            .apply { isAccessible = true }
        val getString = Operation<String> { (it[0] as Component).string }
        // The key comes back rather than Sodium Gem, and a literal name passes through unchanged.
        assertEquals("item.sodium.gem", handler.invoke(MixinAnvilScreen(), Component.translatable("item.sodium.gem"), getString))
        assertEquals("Plain", handler.invoke(MixinAnvilScreen(), Component.literal("Plain"), getString))
    }
}
