// Stand-in for Essential's saved-accounts modal (another mod, not rebuilt; its classes load only while
// Essential is installed): a titled screen listing the accounts' names, shown through Essential's modal
// manager; it closes back to the screen it opened over.
package gg.essential.gui.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mojang.authlib.GameProfile
import gg.essential.util.GuiUtil
import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

@ModStandIn("essential")
class AccountManagerModal(modals: GuiUtil, private val manager: AccountManager, private val accounts: List<GameProfile>) :
    Screen(Component.literal("Accounts")) {
    private val parent = Minecraft.getInstance().screen

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(getTitle().string)
            for (account in accounts) BasicText(account.name)
        }
    }
}
