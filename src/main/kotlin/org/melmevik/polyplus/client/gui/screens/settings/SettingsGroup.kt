/*
 * The two groups a settings entry can sit in; Game is the entry default.
 */
package org.melmevik.polyplus.client.gui.screens.settings

enum class SettingsGroup { Game, OneClient }
