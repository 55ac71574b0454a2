// Stand-in: org.melmevik.design's popup sound provider is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable

@Composable
fun ProvidePopupSounds(disabled: Boolean, content: @Composable () -> Unit) =
    org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds(disabled, content = content)
