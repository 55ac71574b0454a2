/*
 * Adds fake mod containers to the Fabric loader and drives PolyPlus's cape compat against the
 * other cape mods' APIs: WaveyCapes' SupportManager, the Capes mod's PlaceholderEntity and
 * PlayerHandler, and the wardrobe's cape groups. The compat objects read the other mods lazily, so
 * readAgain clears those reads after install and again after uninstall. Each test also restores,
 * in finally, what it changed on the shared loader, client user, cape order and handler map.
 */
package org.melmevik.polyplus.compat

import dev.tr7zw.transition.mc.entitywrapper.PlayerWrapper
import dev.tr7zw.waveycapes.support.SupportManager
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.access.PlayerCapeAccess
import me.cael.capes.CapeType
import me.cael.capes.handler.PlayerHandler
import me.cael.capes.render.PlaceholderEntity
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.capes.CapeCache
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeEntry
import org.melmevik.polyplus.client.gui.wardrobe.capeEntries
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.capes.CosmeticaCapeSource
import org.melmevik.polyplus.compat.capes.MinecraftCapesSource
import org.melmevik.polyplus.compat.capes.OtherCapeModsSource
import org.melmevik.polyplus.compat.capes.WynntilsCapes

/**
 * WaveyCapes asks PolyPlus about players whose PolyPlus cape wins; the Capes mod's preview follows the account; the
 * cape mods installed (MinecraftCapes, Cosmetica, Wynntils, Capes) stand in the wardrobe's cape order.
 */
class CapeModsCompatTest {
    /** A player whose cape cache was resolved (with or without a vanilla cape), or never. */
    private fun player(vanillaCape: Boolean?) = object : PlayerCapeAccess {
        // When vanillaCape is null, resolve is never called and the cache stays unresolved;
        // otherwise the lambda answers Any() when the player has a vanilla cape and null when not.
        val cache = CapeCache().also { cache ->
            if (vanillaCape != null) cache.resolve(UUID.randomUUID(), "Juno", null) { if (vanillaCape) Any() else null }
        }
        override fun `polyplus$capeCache`() = cache
    }

    @Test
    fun `WaveyCapes gets a PolyPlus support that takes the players whose cape PolyPlus settled`() {
        // The tests share one client, so it is started only when PolyPlusClient is not yet
        // initialized.
        if (!PolyPlusClient.initialized) KnotClient.start()
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("waveycapes", "Wavey Capes", "1.6.2")))
        try {
            WaveyCapesCompat.register()
            // single() also fails if more than one support is registered.
            val support = SupportManager.mods.single()
            assertEquals("PolyPlus", support.toString())
            // Only a cache resolved with a vanilla cape gives true; a cache resolved without one,
            // or never resolved, gives false.
            assertTrue(support.shouldBeUsed(PlayerWrapper(player(vanillaCape = true))))
            assertFalse(support.shouldBeUsed(PlayerWrapper(player(vanillaCape = false))))
            assertFalse(support.shouldBeUsed(PlayerWrapper(player(vanillaCape = null))))
            // Registering a second time must not add a second support.
            WaveyCapesCompat.register()
            assertEquals(1, SupportManager.mods.size)
        } finally {
            SupportManager.mods.clear()
            // Removes waveycapes directly from the loader's private mods map, the same way
            // uninstall does.
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("waveycapes")
        }
    }

    @Test
    fun `after an account switch the Capes preview shows the new account and reloads its cape once`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val user = minecraft.user
        try {
            // Capes' menu shows its preview of the account it first saw, and loads that one's cape.
            assertEquals(user.getName(), PlaceholderEntity.getGameProfile().name)
            // Asks once for the first account's cape before the switch.
            PlaceholderEntity.getCapeTexture()
            val juno = User("Juno", UUID.randomUUID(), "")
            minecraft.user = juno
            assertEquals("Juno", PlaceholderEntity.getGameProfile().name)
            // Right after the switch no texture comes back yet, but asking starts loading Juno's
            // cape into PlayerHandler.instances.
            assertNull(PlaceholderEntity.getCapeTexture())
            assertTrue(PlayerHandler.instances.containsKey(juno.getProfileId()), "Juno's cape is loaded")
            // With Juno's handler removed, a second ask must not load it again: the reload happens
            // once per switch.
            PlayerHandler.instances.remove(juno.getProfileId())
            PlaceholderEntity.getCapeTexture()
            assertFalse(PlayerHandler.instances.containsKey(juno.getProfileId()), "and only once")
        } finally {
            minecraft.user = user
        }
    }

    @Test
    fun `the installed cape mods take their places in the wardrobe's cape order, move in it, and another mod's cape shows on you`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // Installs the four mods, then clears each compat object's lazy read of them so its next
        // use sees them installed.
        install("minecraftcapes", "cosmetica", "wynntils", "capes")
        readAgain(MinecraftCapesSource, "access")
        readAgain(CosmeticaCapeSource, "cachedAccess")
        readAgain(WynntilsCapes, "access")
        readAgain(OtherCapeModsSource, "capes", "modCapes")
        // The current order is saved here and set back in finally.
        val order = CapeOrder.order()
        // Lists the provider of each cape group among the wardrobe's entries; the last argument
        // tells it whether OtherCapeModsSource has a local cape.
        fun groups() = capeEntries(emptyList(), "", null, MojangCapeState.Idle, { true }, false, OtherCapeModsSource.localCape() != null)
            .filterIsInstance<WardrobeEntry.CapeGroup>().map { it.provider }
        try {
            // Starts from CapeProvider.entries as the order; the groups must come out in exactly
            // the order listed below.
            CapeOrder.setOrder(CapeProvider.entries)
            assertEquals(
                listOf(CapeProvider.POLYPLUS, CapeProvider.MOJANG, CapeProvider.MINECRAFT_CAPES, CapeProvider.COSMETICA, CapeProvider.WYNNTILS, CapeProvider.OTHER),
                groups(),
            )
            // Cosmetica is signed out: its group offers to show or hide its cape only.
            assertTrue(WardrobeEntry.ModCape(CapeProvider.COSMETICA) in capeEntries(emptyList(), "", null, MojangCapeState.Idle, { true }, false, false))
            // move(OTHER, 1) puts OTHER's group second, right after POLYPLUS.
            CapeOrder.move(CapeProvider.OTHER, 1)
            assertEquals(CapeProvider.OTHER, groups()[1])

            // Capes loads your cape when first asked; one found is what shows on you (no PolyPlus cape in its way), named
            // for where it came from.
            CapeOrder.setEnabled(CapeProvider.POLYPLUS, false)
            // getValue throws if there is no handler under the local player's id.
            val handler = PlayerHandler.instances.getValue(ClientPlatform.localPlayerUuid())
            // The handler's fields are set by hand to an OptiFine cape, which the next two checks
            // read back.
            handler.hasCape = true
            handler.cape = Identifier.fromNamespaceAndPath("capes", "optifine/cape")
            handler.capeType = CapeType.OPTIFINE
            assertEquals(CapeProvider.OTHER, CapeResolver.localShowing())
            assertEquals("OptiFine cape, through Capes", OtherCapeModsSource.localLabel())
        } finally {
            // Undoes each change in turn: drops the fake handler, re-enables PolyPlus, restores
            // the saved order, removes the mods and clears the compat reads again so later tests
            // see the mods uninstalled.
            PlayerHandler.instances.remove(ClientPlatform.localPlayerUuid())
            CapeOrder.setEnabled(CapeProvider.POLYPLUS, true)
            CapeOrder.setOrder(order)
            uninstall("minecraftcapes", "cosmetica", "wynntils", "capes")
            readAgain(MinecraftCapesSource, "access")
            readAgain(CosmeticaCapeSource, "cachedAccess")
            readAgain(WynntilsCapes, "access")
            readAgain(OtherCapeModsSource, "capes", "modCapes")
        }
    }
}
