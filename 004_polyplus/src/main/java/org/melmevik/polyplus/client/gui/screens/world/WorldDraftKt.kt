/*
 * Turns a translation key into display text through the platform's i18n service, dropping
 * formatting.
 */
package org.melmevik.polyplus.client.gui.screens.world

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.internal.legacy.chat.Component

internal fun tr(key: String): String = Platform.i18n().getUnformattedText(Component.translatable(key))
