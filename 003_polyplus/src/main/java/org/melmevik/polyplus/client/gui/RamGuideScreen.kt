package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.class_310
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.features.JvmAdvisor

/** Explains how to raise the client's memory allocation. */
class RamGuideScreen(private val advice: JvmAdvisor.Advice) : ComposeScreen(RenderMode.CONTINUOUS) {
    override fun method_25422(): Boolean = true
    // Defer the close to a task on the client thread instead of closing inside the current event.
    override fun method_25419() {
        // super inside the lambda calls the parent's close, not this override, so the task does
        // not reschedule itself.
        class_310.method_1551().execute { super.method_25419() }
    }

    @Composable
    override fun compose() {
        // The content's close callback goes through the override, so it is deferred too.
        ProvideOneConfigTheme { RamGuideContent(advice) { method_25419() } }
    }
}
