/*
 * Lists the skin sources, each pairing a display label with an icon name.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal enum class SkinSource(val label: String, val icon: String) {
	Username("Username", "profiles"),
	Url("URL", "cloud"),
	File("File", "folder"),
}
