/*
 * Server slot separator whose key is its label prefixed with "section:".
 */
package org.melmevik.polyplus.client.gui.lobbyshell

class SectionSlot(val label: String) : ServerSlot { override val key get() = "section:$label" }
