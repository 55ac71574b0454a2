// Stand-in for OneConfig's confirmation prompt (the maker's library, not served): ask() opens a
// confirmation dialog over the current OneConfig screen from anywhere (a menu action, a click
// handler); confirming runs onConfirm, either button closes it. The callers name the text and
// labels in more than one way; each name is a parameter.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Confirm {
    private class Request(
        val title: String,
        val text: String?,
        val confirm: String?,
        val cancel: String?,
        val icon: String?,
        val style: ControlStyle?,
        val danger: Boolean,
        val outside: Boolean,
        val onConfirm: () -> Unit,
    )

    private var pending by mutableStateOf<Request?>(null)

    fun ask(
        title: String,
        body: String? = null,
        confirmLabel: String? = null,
        onConfirm: () -> Unit,
        cancelLabel: String? = null,
        text: String? = null,
        confirmText: String? = null,
        cancelText: String? = null,
        icon: String? = null,
        confirmIcon: String? = null,
        confirmStyle: ControlStyle? = null,
        danger: Boolean = false,
        dismissOnOutsideClick: Boolean = true,
    ) {
        pending = Request(
            title, body ?: text, confirmLabel ?: confirmText, cancelLabel ?: cancelText, icon ?: confirmIcon,
            confirmStyle, danger, dismissOnOutsideClick, onConfirm,
        )
    }

    /** The open prompt, drawn over the screen's content by the screen. */
    @Composable
    internal fun Host() {
        val request = pending ?: return
        ConfirmDialog(
            request.title, request.text, request.confirm, request.cancel, request.icon, request.danger,
            onConfirm = {
                pending = null
                request.onConfirm()
            },
            onDismiss = { pending = null },
            confirmStyle = request.style,
            dismissOnOutsideClick = request.outside,
        )
    }
}
