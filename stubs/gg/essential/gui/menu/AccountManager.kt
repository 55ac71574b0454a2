// Stand-in for Essential's account manager (another mod, not served; its classes load only while
// Essential is installed): the accounts it can switch between. Essential keeps the ones signed in
// through it; none was here, so it knows the game's own account alone.
package gg.essential.gui.menu

import com.mojang.authlib.GameProfile
import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft

@ModStandIn("essential")
class AccountManager {
    fun getAllAccounts(): List<GameProfile> = listOf(Minecraft.getInstance().gameProfile)
}
