/*
 * Couples a settings section with any extra actions, which default to none.
 */
package org.melmevik.polyplus.client.gui.screens.settings

class GeneralSection(val section: SettingSection, val actions: List<GeneralAction> = emptyList())
