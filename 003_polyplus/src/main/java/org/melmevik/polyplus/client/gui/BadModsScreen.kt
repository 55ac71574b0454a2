/*
 * Shows the BadMods warnings in a themed modal dialog, then returns to the parent screen. Either
 * button first updates BadMods (dismiss or ignoreShown) and then calls method_25419. That method
 * queues ClientPlatform.setScreen(parent) through class_310.method_1551().execute instead of
 * switching screens inline.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.minecraft.class_310
import net.minecraft.class_437
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.features.BadMods
import org.melmevik.polyplus.client.utils.ClientPlatform

class BadModsScreen(
    private val parent: class_437?,
) : ComposeScreen(RenderMode.CONTINUOUS) {

    override fun method_25422(): Boolean = true

    override fun method_25419() {
        // The parent may be null and is passed to setScreen unchanged.
        class_310.method_1551().execute { ClientPlatform.setScreen(this.parent) }
    }

    @Composable
    override fun compose() {
        ProvideOneConfigTheme {
            // Keyed on this screen, so recompositions reuse the same lambda, which is also passed
            // as ModalDialog's first argument.
            val keepAwayAction = remember(this) {
                {
                    BadMods.dismiss()
                    this.method_25419()
                }
            }
            ModalDialog(keepAwayAction, 480.dp, Dp.Unspecified, PaddingValues(24.dp), 16.dp, true) {
                val warnings = BadMods.warnings
                val proceedAction = remember(this@BadModsScreen) {
                    {
                        BadMods.ignoreShown()
                        this@BadModsScreen.method_25419()
                    }
                }
                BadModsContent(warnings, keepAwayAction, proceedAction)
            }
        }
    }
}
