package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.io.InputStream
import java.util.function.BiConsumer
import net.minecraft.locale.Language
import net.minecraft.server.packs.resources.Resource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.mixin.client.MixinClientLanguage
import org.slf4j.LoggerFactory

class LanguageFilesTest {
    @Test
    fun `a malformed language file is skipped and the packs after it still load`() {
        MixinClientLanguage::class.java.getDeclaredField("field_5332").apply { isAccessible = true }
            .set(null, LoggerFactory.getLogger("ClientLanguage"))
        val handler = MixinClientLanguage::class.java.declaredMethods.first { it.name == "polyplus\$skipMalformedFile" }
            .apply { isAccessible = true }
        val loadFromJson = Operation<Void> { args ->
            @Suppress("UNCHECKED_CAST")
            Language.loadFromJson(args[0] as InputStream, args[1] as BiConsumer<String, String>)
            null
        }
        val packs = listOf("vanilla" to """{"menu.quit":"Quit"}""", "broken" to """{"menu.play": """, "extra" to """{"menu.quit":"Leave"}""")
        val translations = HashMap<String, String>()
        // ClientLanguage.appendFrom's call of Language.loadFromJson for each pack, as the mixin wraps it.
        for ((pack, text) in packs) {
            val resource = Resource(pack) { text.byteInputStream() }
            resource.open().use { handler.invoke(null, it, BiConsumer(translations::put), loadFromJson, "en_us", resource) }
        }
        assertEquals(mapOf("menu.quit" to "Leave"), translations)
    }
}
