/*
 * Pairs a settings action's callback with its display text and enabled state.
 */
package org.melmevik.polyplus.client.gui.screens.settings

class GeneralAction(val key: String, val label: String, val hint: String?, val enabled: Boolean, val run: () -> Unit)
