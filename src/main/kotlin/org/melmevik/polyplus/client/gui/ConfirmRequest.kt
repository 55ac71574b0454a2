/*
 * Immutable bundle of prompt texts, an icon name and the action that ConfirmPrompt.confirm runs.
 */
package org.melmevik.polyplus.client.gui

class ConfirmRequest(
    val title: String,
    val text: String,
    val confirmLabel: String,
    val icon: String,
    val onConfirm: () -> Unit,
)
