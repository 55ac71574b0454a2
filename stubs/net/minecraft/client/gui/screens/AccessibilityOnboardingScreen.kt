// Stand-in for Minecraft's first-start accessibility screen (host class, not rebuilt): its title and
// one button that goes on, running the callback (as closing it does).
package net.minecraft.client.gui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.client.Options
import net.minecraft.network.chat.Component

class AccessibilityOnboardingScreen(private val options: Options, private val onClose: Runnable) :
    Screen(Component.translatable("accessibility.onboarding.screen.title")) {
    override fun onClose() = onClose.run()

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(title.string)
            BasicText("[ ${Component.translatable("gui.continue").string} ]", Modifier.clickable { onClose.run() })
        }
    }
}
