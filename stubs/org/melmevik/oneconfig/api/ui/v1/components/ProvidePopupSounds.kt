// Stand-in for OneConfig's popup sound provider (the maker's library, not served). The stand-in
// host plays no UI sounds, so the content is shown as it is.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable

@Composable
fun ProvidePopupSounds(enabled: Boolean, content: @Composable () -> Unit) = content()
