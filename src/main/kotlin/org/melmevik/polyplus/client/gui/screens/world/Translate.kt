package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.network.chat.Component

import org.melmevik.oneconfig.api.platform.v1.Platform

/** Translates [key] to unformatted text through [Platform]. */
internal fun tr(key: String): String = Platform.i18n().getUnformattedText(Component.translatable(key))
