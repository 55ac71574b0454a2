/*
 * Checks the renaming applied to other mods' config trees: a config whose mod id is known gets a
 * generic card title, keeps its display name as a search alias and takes authors and version from
 * the loaded mod's metadata. The mod is added only after the client has started, so the config
 * registers late. A config for an unknown mod gets no card title.
 */
package org.melmevik.polyplus.client.features

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.api.metadata.Person
import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.config.v1.Config

class ModCardNamesTest {
    @Test
    fun `a known mod's config registered after start gets a generic card title and keeps its name as an alias`() {
        KnotClient.start()
        FabricLoader.getInstance().addMod(
            ModContainer(ModMetadata("polyzoom", "polyzoom", "2.0", listOf(Person("Ann")), listOf(Person("Bo")), "Zooms.")),
        )
        val zoom = object : Config("polyzoom.json", "PolyZoom", Category.OTHER) {}.tree
        assertEquals("Zoom", zoom.getMetadata("mod_card_title"))
        assertEquals(listOf("PolyZoom"), zoom.getMetadata("aliases"))
        // The loaded mod is found by its name, ignoring case.
        assertEquals(listOf("Ann"), zoom.getMetadata("mod_card_authors"))
        // Only the first person list becomes the authors, so Bo is left out; the version is the
        // mod's 2.0.
        assertEquals("2.0", zoom.getMetadata("mod_card_version"))
        // A second pass does not repeat the alias.
        GenericModNames.rename(zoom)
        assertEquals(listOf("PolyZoom"), zoom.getMetadata("aliases"))

        val other = object : Config("other.json", "Some Mod", Category.OTHER) {}.tree
        assertNull(other.getMetadata("mod_card_title"))
    }
}
