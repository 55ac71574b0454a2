/*
 * Loads PolyPlus's own fabric.mod.json from the test classpath, builds the class named under its
 * "mixinsquared" entrypoint and asks it about two mixins on the same target. The RRLS mixin must
 * be cancelled and PolyPlus's own must not be.
 */
package org.melmevik.polyplus.compat

import com.bawnorton.mixinsquared.api.MixinCanceller
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The canceller MixinSquared finds under the mod's "mixinsquared" entrypoint vetoes RRLS's mixins only. */
class RrlsMixinCancellerTest {
    @Test
    fun `the mixinsquared entrypoint drops every RRLS mixin and no other`() {
        // The classpath can hold several fabric.mod.json files, so the one whose id is polyplus is
        // picked out.
        val mod = javaClass.classLoader.getResources("fabric.mod.json").toList()
            .map { url -> url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject } }
            .single { it["id"].asString == "polyplus" }
        // Builds the entrypoint through its no-argument constructor. single() also requires that
        // exactly one class is listed.
        val canceller = mod.getAsJsonObject("entrypoints").getAsJsonArray("mixinsquared")
            .map { Class.forName(it.asString).getDeclaredConstructor().newInstance() as MixinCanceller }.single()
        val targets = listOf("net.minecraft.client.gui.screens.LoadingOverlay")
        assertTrue(canceller.shouldCancel(targets, "org.redlance.dima_dencep.mods.rrls.mixins.LoadingOverlayMixin"))
        assertFalse(canceller.shouldCancel(targets, "org.melmevik.polyplus.mixin.client.MixinLoadingOverlay"))
    }
}
