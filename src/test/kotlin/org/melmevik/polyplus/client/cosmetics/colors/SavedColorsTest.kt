package org.melmevik.polyplus.client.cosmetics.colors

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** The account's own cosmetics snapshot brings its saved colours, after which a custom colour saves. */
class SavedColorsTest {
    @Test
    fun `once the account's snapshot is in, a colour save goes through`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            services.backend.publishCosmetic(74, "hat", "Cap", "hat", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(steve, 74, "hat")
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(steve) }
            // A save before the snapshot is in asks for it (and says the colours are still loading).
            waitFor { runBlocking { CosmeticColors.set(74, mapOf("primary" to 0x3366CC)) }.isSuccess }
            assertEquals(buildJsonObject { put("primary", JsonPrimitive(0x3366CC)) }, services.backend.realtime.colors[steve]?.get(74))
        }
    }
}
