/*
 * Holds one language option's code, display label and search text.
 */
package org.melmevik.polyplus.client.gui.screens.settings

class LanguageEntry(
    val code: String,
    val label: String,
    val search: String,
)
