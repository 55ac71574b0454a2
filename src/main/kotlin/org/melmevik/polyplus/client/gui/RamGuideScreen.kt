/*
 * Shows the RAM guide content in a continuously rendered Compose screen, passing the advice
 * through and calling dismiss when the content invokes its callback.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.features.JvmAdvisor

internal class RamGuideScreen(private val advice: JvmAdvisor.Advice, parent: Screen?) :
    OneConfigComposeScreen(parent = parent, renderMode = RenderMode.Continuous) {
    @Composable
    override fun Content() {
        // Popup sounds are turned off for everything inside this block.
        ProvidePopupSounds(enabled = false) {
            RamGuideContent(advice) { dismiss() }
        }
    }
}
