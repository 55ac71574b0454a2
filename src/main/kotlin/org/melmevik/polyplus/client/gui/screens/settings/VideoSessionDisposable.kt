package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Ends the video [session] when the effect leaves. */
@Suppress("FunctionName")
internal fun DisposableEffectScope.VideoSessionDisposable(
    session: VideoSession,
): DisposableEffectResult = onDispose {
    // Runs once per effect lifetime, when it leaves composition or restarts.
    SettingsPlatform.endVideo(session)
}
