package org.melmevik.polyplus.client.gui

/**
 * One selectable UI style with its label, caption and whether it draws
 * rounded and glass surfaces.
 */
internal class UiStyleOption(
    val style: Int,
    val label: String,
    val caption: String,
    val rounded: Boolean,
    val glass: Boolean,
)
