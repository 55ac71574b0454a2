@file:JvmName("ShellModalKt")

package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier

/** Sizes the modal: a share of the window, capped at [ShellModal]'s maxima. */
fun Modifier.shellModalSize() = this
    .widthIn(max = ShellModal.MaxWidth / ShellModal.WIDTH_SHARE).fillMaxWidth(ShellModal.WIDTH_SHARE)
    .heightIn(max = ShellModal.MaxHeight / ShellModal.HEIGHT_SHARE).fillMaxHeight(ShellModal.HEIGHT_SHARE)
