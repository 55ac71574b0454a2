/*
 * Hosts RamGuideContent in a OneConfig compose screen that has no background and redraws
 * continuously.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.features.JvmAdvisor

/**
 * Screen showing [RamGuideContent] for the given advice; dismissing the content closes the screen.
 */
class RamGuideScreen(
    private val advice: JvmAdvisor.Advice,
) : OneConfigComposeScreen(
    background = null,
    renderMode = OneConfigComposeScreen.RenderMode.Continuous,
) {

    @Composable
    override fun Content() {
        // Popup sounds are turned off for everything inside the guide.
        ProvidePopupSounds(enabled = false) {
            RamGuideContent(
                advice = advice,
                onDismiss = { dismiss() },
            )
        }
    }
}
