/*
 * Checks that PolyPlusConfig.apiUrl prefers the polyplus.api.url system property over the address
 * loaded from a config file, and falls back to the file's address once the property is cleared.
 */
package org.melmevik.polyplus.client

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The backend's address: the polyplus.api.url setting (README's way to reach LocalBackend), when given, wins over the one polyplus.json saved. */
class ApiUrlSettingTest {
    @Test
    fun `a saved address gives way to the polyplus-api-url setting, and holds without it`() {
        val before = PolyPlusConfig.apiUrl
        val saved = Files.createTempFile("polyplus", ".json")
        Files.writeString(saved, """{"apiUrl":"https://saved.example"}""")
        try {
            System.setProperty("polyplus.api.url", "http://localhost:1")
            PolyPlusConfig.loadFrom(saved)
            assertEquals("http://localhost:1", PolyPlusConfig.apiUrl)
            // No reload follows, so apiUrl must consult the property each time it is read for the
            // saved address to come back.
            System.clearProperty("polyplus.api.url")
            assertEquals("https://saved.example", PolyPlusConfig.apiUrl)
        } finally {
            System.clearProperty("polyplus.api.url")
            // The property and the previous address are restored so later tests see the original
            // backend address.
            PolyPlusConfig.apiUrl = before
            Files.delete(saved)
        }
    }
}
