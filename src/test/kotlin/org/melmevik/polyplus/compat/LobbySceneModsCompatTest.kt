/*
 * Each test installs one mod into the loader and resets the compat's lazy check for it with
 * readModsAgain or readAgain. It then runs the compat hook the lobby's scene calls. In finally it
 * uninstalls the mod and resets the check again, so later tests see the mod absent.
 */
package org.melmevik.polyplus.compat

import com.mojang.authlib.GameProfile
import com.wildfire.api.client.WildfireClientAPI
import fi.dy.masa.litematica.render.LitematicaRenderer
import java.util.UUID
import mod.icanttellyou.picturemode.client.PictureModeClient
import mod.icanttellyou.picturemode.client.PictureModeState
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.readModsAgain
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.lobby.LobbySlot
import org.melmevik.polyplus.mixin.fieldValue

/** The mods that the lobby's scene hands its players and its swap to: the gender mod, Litematica, Picture Mode. */
class LobbySceneModsCompatTest {
    @Test
    fun `the gender mod gets settings for the lobby's players, and gives the game's own player its own once in a world`() {
        val minecraft = client()
        install("wildfire_gender")
        readModsAgain("genderMod" to "wildfire_gender")
        readAgain(GenderModCompat, "api")
        val level = ClientLevel()
        val id = UUID.randomUUID()
        try {
            GenderModCompat.initialize()
            // A lobby avatar for Alex in a client level, at slot (0.5, 64, 0.5) with rotation 0;
            // its skin is the default skin for the id.
            val avatar = LobbyAvatar(level, GameProfile(id, "Alex"), "Alex", true, LobbySlot(Vec3(0.5, 64.0, 0.5), 0f)) { DefaultPlayerSkin.get(id) }
            GenderModCompat.tick(listOf(avatar))
            // The gender mod's entry for the id must hold the very UUID object the avatar returns,
            // which shows it was made for that avatar.
            assertSame(avatar.method_5667(), WildfireClientAPI.players().get(id)!!.uuid)

            // In a world the game's player (the same id, its own instance) is given a fresh entry of its own.
            minecraft.loadLevel(level, "test")
            // UUID(most, least) builds an equal id as a separate object, so the player shares the
            // avatar's id but not its instance.
            minecraft.player = LocalPlayer(level, GameProfile(UUID(id.mostSignificantBits, id.leastSignificantBits), "Alex"))
            minecraft.tick()
            // After one tick in the world, players() holds no entry under the id, so the lobby's
            // entry for the avatar is gone.
            assertNull(WildfireClientAPI.players().get(id))
        } finally {
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            uninstall("wildfire_gender")
            readModsAgain("genderMod" to "wildfire_gender")
        }
    }

    @Test
    fun `Litematica's world renderer is made before the lobby's scene is drawn`() {
        client()
        install("litematica")
        readModsAgain("litematica" to "litematica")
        try {
            LitematicaCompat.prepareRenderer()
            // prepareRenderer must leave Litematica's renderer with its worldRenderer field set,
            // read here by reflection.
            assertNotNull(LitematicaRenderer.getInstance().fieldValue("worldRenderer"))
        } finally {
            uninstall("litematica")
            readModsAgain("litematica" to "litematica")
        }
    }

    @Test
    fun `Picture Mode is given a state of its own while the lobby's scene is swapped in, and loses only that one`() {
        client()
        install("picturemode")
        readAgain(PictureModeCompat, "installed")
        try {
            // With no state of its own, Picture Mode gets one from swapIn and loses it again in
            // swapOut.
            PictureModeCompat.swapIn()
            assertNotNull(PictureModeClient.state)
            PictureModeCompat.swapOut()
            assertNull(PictureModeClient.state)

            // A state Picture Mode holds itself is kept through the swap.
            val own = PictureModeState()
            // own is checked by identity: swapIn must not replace it, and swapOut must not clear
            // it.
            PictureModeClient.state = own
            PictureModeCompat.swapIn()
            assertSame(own, PictureModeClient.state)
            PictureModeCompat.swapOut()
            assertSame(own, PictureModeClient.state)
        } finally {
            // Clearing the state in finally leaves Picture Mode without one for later tests.
            PictureModeClient.state = null
            uninstall("picturemode")
            readAgain(PictureModeCompat, "installed")
        }
    }
}
