// Stand-in: org.melmevik.design's confirmation dialog is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable

@Composable
fun ConfirmDialog(
    title: String,
    onConfirm: () -> Unit,
    message: String? = null,
    body: String? = null,
    confirmText: String? = null,
    confirmLabel: String? = null,
    icon: String? = null,
    onCancel: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    alternateLabel: String? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog(
    title, message ?: body, confirmText ?: confirmLabel, null, icon, onConfirm = onConfirm,
    onDismiss = onDismiss ?: onCancel, alternateLabel = alternateLabel,
)
