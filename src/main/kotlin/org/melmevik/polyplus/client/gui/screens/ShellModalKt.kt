@file:JvmName("ShellModalKt")

package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier

/** Sizes the modal: a share of the window, capped at [ShellModal]'s maxima. */
fun Modifier.shellModalSize() = this
    .fillMaxWidth(ShellModal.WIDTH_SHARE).widthIn(max = ShellModal.MaxWidth)
    .fillMaxHeight(ShellModal.HEIGHT_SHARE).heightIn(max = ShellModal.MaxHeight)
